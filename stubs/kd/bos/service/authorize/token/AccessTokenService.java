// Stand-in for the host platform: the platform's access-token issuer; found with ServiceLoader (MemoryAccessTokenService here).
package kd.bos.service.authorize.token;

import kd.bos.openapi.security.oauth.token.AccessTokenRequestDto;
import kd.bos.service.authorize.model.AccessTokenInfo;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.OAuth2Authentication;

public interface AccessTokenService {

    ApiCommonResult<AccessTokenInfo> generateAccessToken(AccessTokenRequestDto request);

    ApiCommonResult<AccessTokenInfo> refreshAccessToken(OAuth2Authentication authentication);

    ApiCommonResult<AccessTokenInfo> verifyAccessToken(OAuth2Authentication authentication);

    ApiCommonResult<String> withdrawAccessToken(OAuth2Authentication authentication);
}
