package kd.bos.openapi.security.acl;

/**
 * 第三方应用访问控制服务（由ServiceLoader加载）
 */
public interface ThirdAclService {
}
