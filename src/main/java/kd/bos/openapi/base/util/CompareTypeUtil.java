/*
 * Maps each listed CompareTypeEnum to a localized label, and for each one collects the other
 * compare types from FilterMetadata that carry the same localized name. getCompareType uses those
 * sets to pick an operator a filter field actually supports, falling back from the requested
 * operator to a same-named alternative. checkCompare turns that choice into a yes/no answer for an
 * entity field. initCompareTypeMap refills both shared maps on every getDesc and getCompareType
 * call, and these synchronized methods run one at a time on the class lock.
 */
package kd.bos.openapi.base.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * 比较符枚举工具类
 */
public class CompareTypeUtil {

    /**
     * Insertion-ordered, so iteration follows the order of the puts in initCompareTypeMap. Enum
     * constants not put there have no entry.
     */
    public static final Map<CompareTypeEnum, String> ALL_COMPARE_TYPE = new LinkedHashMap<>(16);
    /**
     * For each key of ALL_COMPARE_TYPE, holds the compare types with a different id but the same
     * localized name.
     */
    public static final Map<CompareTypeEnum, Set<CompareType>> SAME_TYPE = new HashMap<>(16);

    private static final String BOS_OPEN_BASE = "bos-open-base";

    /**
     * Runs again on every getDesc and getCompareType call. The puts overwrite existing entries, so
     * repeated runs replace values rather than adding entries.
     */
    public static synchronized void initCompareTypeMap() {
        ALL_COMPARE_TYPE.put(CompareTypeEnum.EQUAL, ResManager.loadKDString("等于", "CompareTypeUtil_0", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE.put(CompareTypeEnum.NOTEQUAL, ResManager.loadKDString("不等于", "CompareTypeUtil_1", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE.put(CompareTypeEnum.IN, ResManager.loadKDString("在……中", "CompareTypeUtil_2", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE.put(CompareTypeEnum.NOTIN, ResManager.loadKDString("不在……中", "CompareTypeUtil_3", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE.put(CompareTypeEnum.ISNULL, ResManager.loadKDString("为空", "CompareTypeUtil_4", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE.put(CompareTypeEnum.ISNOTNULL, ResManager.loadKDString("不为空", "CompareTypeUtil_5", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE.put(CompareTypeEnum.LIKE, ResManager.loadKDString("包含", "CompareTypeUtil_6", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE.put(CompareTypeEnum.NOTLIKE, ResManager.loadKDString("不包含", "CompareTypeUtil_7", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE.put(CompareTypeEnum.LEFTLIKE, ResManager.loadKDString("以……开始", "CompareTypeUtil_8", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE.put(CompareTypeEnum.RIGHTLIKE, ResManager.loadKDString("以……结束", "CompareTypeUtil_9", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE.put(CompareTypeEnum.GREATER, ResManager.loadKDString("大于", "CompareTypeUtil_10", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE.put(CompareTypeEnum.LESS, ResManager.loadKDString("小于", "CompareTypeUtil_11", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE.put(CompareTypeEnum.GREATEROREQUAL, ResManager.loadKDString("大于等于", "CompareTypeUtil_12", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE.put(CompareTypeEnum.LESSOREQUAL, ResManager.loadKDString("小于等于", "CompareTypeUtil_13", BOS_OPEN_BASE));

        FilterMetadata filterMetadata = FilterMetadata.get();
        // Flattens the compare types of every category into one list, which is the pool searched
        // for alternatives.
        List<CompareType> compareTypes =
                filterMetadata.getCompareCategories().stream().flatMap(it -> it.getCompareTypes().stream()).collect(Collectors.toList());
        for (Map.Entry<CompareTypeEnum, String> entry : ALL_COMPARE_TYPE.entrySet()) {
            // Example: for EQUAL, every compare type whose id differs from EQUAL's but whose
            // localized name equals the EQUAL label lands in its set. The set may be empty.
            SAME_TYPE.put(entry.getKey(), compareTypes.stream()
                    .filter(it -> !it.getId().equals(entry.getKey().getId()))
                    .filter(it -> it.getName().getLocaleValue().equals(entry.getValue()))
                    .collect(Collectors.toSet()));
        }
    }

    /**
     * 获取各比较符描述
     *
     * @param compareType 比较符
     * @return 描述
     */
    public static String getDesc(String compareType) {
        // Throws IllegalArgumentException when the string is not the exact name of an enum
        // constant.
        return getDesc(CompareTypeEnum.valueOf(compareType));
    }

    /**
     * 获取比较符描述
     *
     * @param key 比较符
     * @return 描述
     */
    public static synchronized String getDesc(CompareTypeEnum key) {
        initCompareTypeMap();
        if (null != ALL_COMPARE_TYPE.get(key)) {
            return ALL_COMPARE_TYPE.get(key);
        }
        // Constants with no label fall back to their enum name.
        return key.name();
    }

    /**
     * 判断比较符是否必输值
     *
     * @param typeName 比较符名称
     * @return boolean
     */
    public static boolean isMustInput(String typeName) {
        CompareTypeEnum typeEnum = CompareTypeEnum.valueOf(typeName);
        return isMustInput(typeEnum);
    }

    /**
     * 判断比较符是否必输值
     *
     * @param typeEnum 比较符
     * @return boolean
     */
    public static boolean isMustInput(CompareTypeEnum typeEnum) {
        // Twelve operators require a value. ISNULL, ISNOTNULL and any other constant return false.
        switch (typeEnum) {
            case EQUAL:
            case NOTEQUAL:
            case IN:
            case NOTIN:
            case LIKE:
            case NOTLIKE:
            case LEFTLIKE:
            case RIGHTLIKE:
            case GREATER:
            case LESS:
            case GREATEROREQUAL:
            case LESSOREQUAL:
                return true;
            default:
                return false;
        }
    }

    /**
     * 比较符配置检查
     *
     * @param type        字段类型
     * @param compare     比较符
     * @param filterColumn 源字段
     * @param entityNumber        业务实体编码
     * @return true 不报错, false 会抛错
     */
    public static boolean checkCompare(String type, String compare, String filterColumn, String entityNumber) {
        // This sits outside the try, so an unknown compare name throws IllegalArgumentException
        // instead of returning false.
        CompareTypeEnum compareTypeEnum = CompareTypeEnum.valueOf(compare);
        try {
            // Any exception from resolving the entity type, building the field or choosing an
            // operator yields false. That includes the unsupported-operator exception thrown by
            // getCompareType.
            CompareTypeUtil.getCompareType(compareTypeEnum, FilterField.create(EntityMetadataCache.getDataEntityType(entityNumber), filterColumn));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 如果原比较符不支持则使用平替比较符
     *
     * @param origin      比较符
     * @param filterField 过滤字段
     * @return 原比较符受支持时返回原比较符, 否则返回平替比较符
     */
    public static synchronized String getCompareType(CompareTypeEnum origin, FilterField filterField) {
        initCompareTypeMap();
        Set<String> compareIds = filterField.getCompareTypes().stream()
                .map(CompareType::getId).collect(Collectors.toSet());
        // If the field supports the requested operator itself, it is used unchanged.
        if (compareIds.contains(origin.getId())) {
            return origin.getId();
        }
        // Only origins listed in ALL_COMPARE_TYPE have a set here. Any other origin must be
        // supported directly by the field. Example: if the field lacks EQUAL's id but supports
        // another type with the same localized name, that type's id is returned. When several
        // match, which one wins depends on the set's iteration order, which is not defined.
        Set<CompareType> sameTypes = SAME_TYPE.get(origin);
        for (CompareType sameType : sameTypes) {
            if (compareIds.contains(sameType.getId())) {
                return sameType.getId();
            }
        }
        // The message names the field and gives the operator's label from getDesc. Calling getDesc
        // here is allowed because the class lock is reentrant.
        throw new OpenApiException(
                ApiErrorCode.Data_Invalid,
                ResManager.loadKDString("条件字段 【{0}】 不支持 【{1}】 比较方式。",
                        "CompareTypeUtil_14", BOS_OPEN_BASE),
                filterField.getFieldName(),
                getDesc(origin));
    }
}
