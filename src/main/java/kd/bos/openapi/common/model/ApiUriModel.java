/*
 * Compiles an interface address template into a regex in which each {name} matches one non-empty
 * path segment. It also records whether the template has any variable and how many '/' it holds.
 */
package kd.bos.openapi.common.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 接口地址模板，可含 {name} 形式的路径变量，如 /v2/app/order/{id}
 */
public class ApiUriModel {

    private static final Pattern VARIABLE = Pattern.compile("\\{[^/{}]+}");

    private final String apiUri;

    private final boolean pathVariable;

    private final int wordCount;

    private final Pattern uriPattern;

    public ApiUriModel(String uriPattern) {
        this.apiUri = uriPattern == null ? "" : uriPattern;
        // "/v2/app/order/{id}" has four slashes, so wordCount is 4.
        this.wordCount = (int) apiUri.chars().filter(c -> c == '/').count();
        StringBuilder regex = new StringBuilder();
        Matcher matcher = VARIABLE.matcher(apiUri);
        int last = 0;
        boolean found = false;
        while (matcher.find()) {
            found = true;
            // Literal text is quoted so characters such as '.' match only themselves. For the
            // template above, the regex matches "/v2/app/order/15" but not "/v2/app/order/" or
            // "/v2/app/order/15/x".
            regex.append(Pattern.quote(apiUri.substring(last, matcher.start()))).append("[^/]+");
            last = matcher.end();
        }
        regex.append(Pattern.quote(apiUri.substring(last)));
        this.pathVariable = found;
        this.uriPattern = Pattern.compile(regex.toString());
    }

    public String getApiUri() {
        return apiUri;
    }

    public boolean isPathVariable() {
        return pathVariable;
    }

    /**
     * 地址中 '/' 的个数
     */
    public int getWordCount() {
        return wordCount;
    }

    /**
     * 请求地址是否匹配此模板（路径变量匹配一段非空路径）
     */
    public boolean isMatch(String url) {
        return url != null && uriPattern.matcher(url).matches();
    }
}
