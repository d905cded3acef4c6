// Stand-in for the host platform: a scheduled task; the host's scheduler (here the caller) runs execute.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    /** Runs the task in the given request context with the job's parameters. */
    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
