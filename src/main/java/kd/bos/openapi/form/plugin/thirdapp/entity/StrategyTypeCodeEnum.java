/*
 * Maps each authentication, encryption and IP-list strategy to a fixed Long record id and a short
 * string type code. getByType turns a code into its constant, and getIdByTypeCode reuses it to
 * turn a code into an id. An unknown code ends in an OpenApiException rather than null.
 */
package kd.bos.openapi.form.plugin.thirdapp.entity;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

public enum StrategyTypeCodeEnum {
    //Token策略
    ACCESS_TOKEN(1651447550714079232L,"1"),
    //摘要认证
    DIGEST_AUTH(1651448506176529408L,"2"),
    //基本认证
    BASIC_AUTH(1651449551145428992L,"4"),
    //签名认证
    SIGN_AUTH(1651452780272968704L,"5"),
    //扩展认证
    API_AUTH_EXT(1743520001974892544L,"6"),
    //AES加密
    ENCRYPT_AES(1651455957240145920L,"31"),
    //SM4加密
    ENCRYPT_SM4(1651456486427091968L,"32"),
    //IP白名单
    IP_POLICY(1651453463273433088L,"11"),

    SSOIP_POLICY(1889069556303947776L, "12");

    /**
     * 各个策略的code，用于区分不同的策略
     */
    public static final String ACCESS_TOKEN_CODE ="1";

    public static final String DIGEST_AUTH_CODE ="2";

    /**
     * No enum constant carries "3", so getByType("3") throws.
     */
    public static final String JWT_AUTH_CODE ="3";

    public static final String BASIC_AUTH_CODE ="4";

    public static final String SIGN_AUTH_CODE ="5";

    public static final String API_AUTH_EXT_CODE ="6";


    public static final String ENCRYPT_AES_CODE ="31";

    public static final String ENCRYPT_SM4_CODE ="32";

    public static final String IP_POLICY_CODE ="11";

    public static final String SSOIP_POLICY_CODE = "12";


    private final Long id;
    private final String type;

    /**
     * Scans values() in order; the codes are distinct, so at most one constant can match.
     */
    public static StrategyTypeCodeEnum getByType(String type) {
        for (StrategyTypeCodeEnum typeEnum : StrategyTypeCodeEnum.values()) {
            // The match ignores case, and a null argument never matches, so it also reaches the
            // throw.
            if (typeEnum.getType().equalsIgnoreCase(type)) {
                return typeEnum;
            }
        }
        throw new OpenApiException(ApiErrorCode.Data_NotFound, String.format("cann't find any StrategyTypeNumEnum for %s, please check it.", type));
    }

    /**
     * Returns the matching constant's id, e.g. "31" gives 1651455957240145920; an unknown code
     * passes getByType's exception through.
     */
    public static Long getIdByTypeCode(String code){
        StrategyTypeCodeEnum strategyTypeCodeEnum = getByType(code);
        return strategyTypeCodeEnum.getId();
    }

    StrategyTypeCodeEnum(Long id, String type){
        this.id = id;
        this.type = type;
    }



    public String getType() {
        return type;
    }

    public Long getId() {
        return id;
    }
}
