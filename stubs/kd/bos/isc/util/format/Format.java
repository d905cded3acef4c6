// Stand-in for the host platform: text templates with ${expression} placeholders; each expression runs in a Nashorn LifeScriptEngine.
package kd.bos.isc.util.format;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.script.LifeScriptContext;
import kd.bos.isc.util.script.LifeScriptEngine;
import kd.bos.isc.util.script.LifeScriptEngineFactory;
import kd.bos.isc.util.script.parser.Program;

public class Format {

    private static final LifeScriptEngine ENGINE = new LifeScriptEngineFactory().getScriptEngine();

    /** Splits the template into text and compiled ${...} expressions; a bad expression fails here. */
    public static Template parse(String template, Map<String, Object> ctx) {
        List<Object> parts = new ArrayList<>();
        int pos = 0;
        while (true) {
            int start = template.indexOf("${", pos);
            if (start < 0) {
                parts.add(template.substring(pos));
                break;
            }
            parts.add(template.substring(pos, start));
            int depth = 0;
            int end = -1;
            for (int i = start + 2; i < template.length() && end < 0; i++) {
                char c = template.charAt(i);
                if (c == '{') {
                    depth++;
                } else if (c == '}') {
                    if (depth == 0) {
                        end = i;
                    }
                    depth--;
                }
            }
            if (end < 0) {
                throw new IllegalArgumentException("Unclosed ${ at " + start + ": " + template);
            }
            // compiled as one expression, so ${ {a: 1}.a } is an object, not a block
            parts.add(ENGINE.compile("(" + template.substring(start + 2, end) + ")"));
            pos = end + 1;
        }
        return new Template(parts);
    }

    public static class Template {

        private final List<Object> parts;

        private Template(List<Object> parts) {
            this.parts = parts;
        }

        /** The text with each expression replaced by its value (empty for null), ctx giving the variables. */
        public String translate(Map<String, Object> ctx) {
            StringBuilder sb = new StringBuilder();
            for (Object part : parts) {
                if (part instanceof Program) {
                    String value = D.s(((Program) part).eval(new LifeScriptContext(ctx)));
                    sb.append(value == null ? "" : value);
                } else {
                    sb.append(part);
                }
            }
            return sb.toString();
        }
    }
}
