/*
 * Exercises the openapi utility helpers against the in-memory host: filter compare types per field
 * type, strategy code lookup, the account-scoped distributed cache and its counters, the API URI
 * model cache, class loading for custom API plug-ins, DynamicObject to map conversion and back,
 * and the language handling of custom API descriptions. Each test enters the host first. Tests
 * that change JVM-wide or thread state, such as the default locale or the account id, set that
 * state themselves.
 */
package kd.bos.openapi.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterField;
import kd.bos.id.ID;
import kd.bos.openapi.TestHost;
import kd.bos.openapi.base.custom.cache.CustomApiCacheUtil;
import kd.bos.openapi.base.custom.info.CustomApiErrorCode;
import kd.bos.openapi.base.custom.info.CustomApiHeader;
import kd.bos.openapi.base.custom.info.CustomApiInfo;
import kd.bos.openapi.base.custom.info.CustomApiParam;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.form.plugin.thirdapp.entity.StrategyTypeCodeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class UtilTest {

    @BeforeEach
    void setUp() {
        TestHost.enter();
    }

    @Test
    void compareTypesAndStrategyCodesResolve() {
        // A metadata form with one text field and one date field, registered so the lookups by
        // entity number below find it.
        MainEntityType form = new MainEntityType("runtime_bill");
        form.addField("billno", "text");
        form.addField("bizdate", "date");
        EntityMetadataCache.register(form);
        // On a date field the compare string carries a "date" prefix; on a text field LIKE gives
        // plain "like".
        assertEquals("date =", CompareTypeUtil.getCompareType(CompareTypeEnum.EQUAL, FilterField.create(form, "bizdate")));
        assertEquals("like", CompareTypeUtil.getCompareType(CompareTypeEnum.LIKE, FilterField.create(form, "billno")));
        // checkCompare takes field type, compare, field and entity: GREATER is allowed on a date
        // but not on text, and a field the form lacks gives false rather than an exception.
        assertTrue(CompareTypeUtil.checkCompare("date", "GREATER", "bizdate", "runtime_bill"));
        assertFalse(CompareTypeUtil.checkCompare("text", "GREATER", "billno", "runtime_bill"));
        assertFalse(CompareTypeUtil.checkCompare("text", "EQUAL", "missing", "runtime_bill"));
        // For a compare the field type does not support, getCompareType throws, while checkCompare
        // returns false.
        OpenApiException e = assertThrows(OpenApiException.class,
                () -> CompareTypeUtil.getCompareType(CompareTypeEnum.LIKE, FilterField.create(form, "bizdate")));
        assertEquals("条件字段 【bizdate】 不支持 【包含】 比较方式。", e.getMessage());
        // LEFTLIKE requires an input value; ISNULL does not.
        assertTrue(CompareTypeUtil.isMustInput("LEFTLIKE"));
        assertFalse(CompareTypeUtil.isMustInput("ISNULL"));

        assertEquals(1651455957240145920L, StrategyTypeCodeEnum.getIdByTypeCode("31"));
        // A type code with no entry fails with Data_NotFound.
        e = assertThrows(OpenApiException.class, () -> StrategyTypeCodeEnum.getByType("3"));
        assertEquals(ApiErrorCode.Data_NotFound, e.getErrorCode());
    }

    @Test
    void cachesKeepValuesByAccountAndExpire() throws Exception {
        // A key unique to each run, so entries left in the shared cache by earlier runs do not
        // interfere.
        String key = "k" + ID.genLongId();
        DistributeCacheUtil.setCacheByKey("runtime", key, "v1");
        assertEquals("v1", DistributeCacheUtil.getCacheByKey("runtime", key, TestHost.ACCOUNT));
        // Entries are kept per account: the same key read for another account gives null.
        assertNull(DistributeCacheUtil.getCacheByKey("runtime", key, "1002"));
        DistributeCacheUtil.removeCacheByKey("runtime", key);
        assertNull(DistributeCacheUtil.getCacheByKey("runtime", key));
        // A 50 ms lifetime, which the 80 ms sleep passes.
        DistributeCacheUtil.setCacheByKey("runtime", key, "v2", 50, TimeUnit.MILLISECONDS);
        Thread.sleep(80);
        assertNull(DistributeCacheUtil.getCacheByKey("runtime", key));
        // The counter for a new key starts at 1, and each call adds one.
        assertEquals(1, DistributeCacheUtil.inc(key, TestHost.ACCOUNT, 60));
        assertEquals(2, DistributeCacheUtil.inc(key, TestHost.ACCOUNT, 60));

        // A fresh account id, so this account's URI model cache reflects the table row inserted
        // next.
        RequestContext.get().setAccountId("runtime_" + key);
        DB.execute(DBRoute.base, "insert into t_open_apiservice values (?, ?)", new Object[]{ID.genLongId(), "v2/runtime/{id}"});
        // A template with {id} matches a concrete value in that segment, as in v2/runtime/7.
        assertTrue(ApiUriModelCacheUtil.getAllApiUriModelCache().values().stream().anyMatch(m -> m.isMatch("v2/runtime/7")));
        ApiUriModelCacheUtil.removeAndSetApiUriModelCache("r1", "v2/runtime/{id}/lines");
        // A URI with a {…} segment is marked as a path-variable model.
        assertTrue(ApiUriModelCacheUtil.getAllApiUriModelCache().get("r1").isPathVariable());
        ApiUriModelCacheUtil.removeApiUriModelCache("r1");
        assertFalse(ApiUriModelCacheUtil.getAllApiUriModelCache().containsKey("r1"));

        // Resolves a class by name; the Class object returned is ArrayList.class itself, and the
        // singleton instance is created from it.
        Class<?> cls = CustomApiCacheUtil.getOrRegister("java.util.ArrayList");
        assertSame(ArrayList.class, cls);
        assertTrue(CustomApiCacheUtil.getOrRegisterSingletonInstance(cls) instanceof ArrayList);
        // An unknown class fails with HTTP_NOT_ACCEPTABLE, and the message names the class.
        OpenApiException e = assertThrows(OpenApiException.class, () -> CustomApiCacheUtil.getOrRegister("runtime.NoSuchPlugin"));
        assertEquals(ApiErrorCode.HTTP_NOT_ACCEPTABLE, e.getErrorCode());
        assertTrue(e.getMessage().contains("runtime.NoSuchPlugin"));
    }

    @Test
    void dynamicObjectsSerializeToMapsAndBack() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("runtime_bill");
        bill.set("billno", "B-1");
        TestHost.addRow(bill, "entries", "qty", 3);
        // Plain fields map to their values, and an entry maps to a list of row maps.
        Map<String, Object> map = DynamicObjectUtil.serializeToMap(bill);
        assertEquals("B-1", map.get("billno"));
        assertEquals(3, ((List<Map<String, Object>>) map.get("entries")).get(0).get("qty"));
        // An array gives a list with one map per object, each equal to that object's
        // serializeToMap result.
        assertEquals(List.of(map), DynamicObjectUtil.serializeToListMap(new DynamicObject[]{bill}));
        // Deserialising the maps with the bill's type rebuilds both the field and the entry row.
        DynamicObject back = DynamicObjectUtil.deserializeFromMap(List.of(map), bill.getDynamicObjectType()).get(0);
        assertEquals("B-1", back.getString("billno"));
        assertEquals(3, back.getDynamicObjectCollection("entries").get(0).getInt("qty"));
        // An empty array gives an empty result.
        assertTrue(DynamicObjectUtil.serializeToMap(new DynamicObject[0], bill.getDynamicObjectType()).isEmpty());
    }

    @Test
    void customApiDescriptionsNormaliseUrlsAndLanguages() {
        // The description getters choose texts by the JVM default locale, so the locale is saved
        // here and restored in finally.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            CustomApiInfo info = new CustomApiInfo();
            info.setUrl("/v2//runtime/");
            // A second setUrl appends to the first, and doubled and edge slashes are dropped,
            // giving v2/runtime/orders.
            info.setUrl("/orders/");
            assertEquals("v2/runtime/orders", info.getNumber());
            // A JSON map from language to text: getName gives the default locale's text, and
            // getNameML gives the whole map.
            info.setName("{\"zh_CN\":\"订单\",\"en_US\":\"Orders\"}");
            assertEquals("Orders", info.getName());
            assertEquals("订单", ((Map<?, ?>) info.getNameML()).get("zh_CN"));
            // A text that is not JSON is returned as is.
            assertEquals("Plain", new CustomApiErrorCode("E1", "Plain").getDesc());
            // With only zh_CN present and the locale set to US, the zh_CN text is used.
            assertEquals("例子", new CustomApiHeader("h", "{\"zh_CN\":\"头\"}", "{\"zh_CN\":\"例子\"}").getExample());
            String example = "{\"orgId\":\"100\",\"channel\":\"web\"}";
            // A JSON example whose keys are not language codes is kept verbatim.
            assertEquals(example, new CustomApiHeader("h", "头", example).getExample());
            Locale.setDefault(Locale.CHINA);
            // A null entry for the current locale falls back to another language's text.
            assertEquals("X", new CustomApiErrorCode("E2", "{\"zh_CN\":null,\"en_US\":\"X\"}").getDesc());
            Locale.setDefault(Locale.US);

            CustomApiParam param = new CustomApiParam();
            // A parameter with no description reads as "-".
            assertEquals("-", param.getDesc());
            CustomApiParam second = new CustomApiParam();
            second.setPosition(2);
            CustomApiParam first = new CustomApiParam();
            first.setPosition(1);
            // Children added out of order come back sorted by position.
            param.addChild(second);
            param.addChild(first);
            assertEquals(List.of(first, second), param.getChildList());
            assertTrue(param.isHasChild());
        } finally {
            Locale.setDefault(before);
        }
    }
}
