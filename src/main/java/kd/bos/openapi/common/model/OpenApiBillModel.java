/*
 * Immutable snapshot of API traffic billing: licensed, credited and billed counts, the billing
 * calculation date and the license period. The remaining count is computed on each call, not
 * stored.
 */
package kd.bos.openapi.common.model;

import java.util.Date;

/**
 * API 流量计费数据：许可次数、赠送次数、已计费次数和许可有效期
 */
public class OpenApiBillModel {

    private final boolean billEnabled;

    private final long licenseCnt;

    private final long creditCnt;

    private final long billCnt;

    private final Date billCaclDate;

    private final Date licenseDateStart;

    private final Date licenseDateTo;

    public OpenApiBillModel(boolean billEnabled, long licenseCnt, long creditCnt, long billCnt, Date caclDate,
            Date licenseStart, Date licenseTo) {
        this.billEnabled = billEnabled;
        this.licenseCnt = licenseCnt;
        this.creditCnt = creditCnt;
        this.billCnt = billCnt;
        this.billCaclDate = caclDate;
        this.licenseDateStart = licenseStart;
        this.licenseDateTo = licenseTo;
    }

    /**
     * 剩余次数 = 许可次数 + 赠送次数 - 已计费次数
     */
    public long getAvailableCnt() {
        // With 1000 licensed, 100 credited and 1200 billed the result is -100; nothing clamps it
        // at zero.
        return licenseCnt + creditCnt - billCnt;
    }

    public Date getLicenseDateTo() {
        return licenseDateTo;
    }

    public Date getBillCaclDate() {
        return billCaclDate;
    }

    @Override
    public String toString() {
        // Includes the computed available count next to the stored fields.
        return "OpenApiBillModel{billEnabled=" + billEnabled + ", licenseCnt=" + licenseCnt + ", creditCnt=" + creditCnt
                + ", billCnt=" + billCnt + ", availableCnt=" + getAvailableCnt() + ", billCaclDate=" + billCaclDate
                + ", licenseDateStart=" + licenseDateStart + ", licenseDateTo=" + licenseDateTo + "}";
    }
}
