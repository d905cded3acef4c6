package kd.bos.openapi.common.spi;

import java.util.Date;
import java.util.Map;

/**
 * API 流量计费服务
 */
public interface OpenApiBillService {

    /**
     * 系统是否启用计费和流控
     */
    boolean getBillEnabled();

    /**
     * 当前请求的第三方应用是否计费
     */
    boolean getBillEnabledByApi3rdAppId();

    /**
     * 赠送次数
     */
    long getBillCreditCount();

    /**
     * 许可次数
     */
    long getBillLicenseNumber();

    /**
     * 许可有效期：beginDate、expireDate
     */
    Map<String, Date> getBillTimeRange();
}
