/*
 * Holds one row of the join between the limit rule configuration table and its detail table, as
 * built by getFlowRuleListByAccount. Config columns such as count, interval, strategy and grade
 * repeat on every detail row of the same config, while the detail columns (entry id, resource,
 * third id, API id, app names) differ per row. compareAndSyncFlowRule reads count, resource and
 * stat interval to rebuild rules that are missing from the monitor.
 */
package kd.bos.openapi.base.limit;

public class FlowRuleDto {

    private Long fid;

    private String fnumber;

    /**
     * Copied into the rebuilt FlowRuleVo's stat interval by compareAndSyncFlowRule.
     */
    private Integer fstatinterval;

    private Long fmasterid;

    private String fresourcetype;

    /**
     * Strategy and grade keep the raw column text; rebuilt rules use the fixed FLOW_STRATEGY and
     * FLOW_GRADE constants instead.
     */
    private String fstrategy;

    private String fgrade;

    /**
     * Filled from the fcount column. Rows whose value is not above zero are dropped before the
     * comparison, so the field must be non-null when that filter unboxes it.
     */
    private Integer count;

    private Integer fcontrolbehavior;

    private Long fentryid;

    private Long fthirdid;

    private Long fapiid;

    /**
     * Resource code that identifies the rule; it is compared by exact string against the resources
     * of the monitor's rules.
     */
    private String fresource;

    private String fappname;

    private String flimitapp;

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public String getFnumber() {
        return fnumber;
    }

    public void setFnumber(String fnumber) {
        this.fnumber = fnumber;
    }

    public Integer getFstatinterval() {
        return fstatinterval;
    }

    public void setFstatinterval(Integer fstatinterval) {
        this.fstatinterval = fstatinterval;
    }

    public Long getFmasterid() {
        return fmasterid;
    }

    public void setFmasterid(Long fmasterid) {
        this.fmasterid = fmasterid;
    }

    public String getFresourcetype() {
        return fresourcetype;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setFresourcetype(String fresourcetype) {
        this.fresourcetype = fresourcetype;
    }

    public String getFstrategy() {
        return fstrategy;
    }

    public void setFstrategy(String fstrategy) {
        this.fstrategy = fstrategy;
    }

    public String getFgrade() {
        return fgrade;
    }

    public void setFgrade(String fgrade) {
        this.fgrade = fgrade;
    }

    public Integer getFcontrolbehavior() {
        return fcontrolbehavior;
    }

    public void setFcontrolbehavior(Integer fcontrolbehavior) {
        this.fcontrolbehavior = fcontrolbehavior;
    }

    public Long getFentryid() {
        return fentryid;
    }

    public void setFentryid(Long fentryid) {
        this.fentryid = fentryid;
    }

    public Long getFthirdid() {
        return fthirdid;
    }

    public void setFthirdid(Long fthirdid) {
        this.fthirdid = fthirdid;
    }

    public Long getFapiid() {
        return fapiid;
    }

    public void setFapiid(Long fapiid) {
        this.fapiid = fapiid;
    }

    public String getFresource() {
        return fresource;
    }

    public void setFresource(String fresource) {
        this.fresource = fresource;
    }

    public String getFappname() {
        return fappname;
    }

    public void setFappname(String fappname) {
        this.fappname = fappname;
    }

    public String getFlimitapp() {
        return flimitapp;
    }

    public void setFlimitapp(String flimitapp) {
        this.flimitapp = flimitapp;
    }
}
