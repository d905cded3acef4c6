/*
 * Declares certificate operations for an account and third-party id: create one, check that one
 * exists, read it back, and generate a new private/public key pair.
 */
package kd.bos.openapi.base.security.cert;

import kd.bos.openapi.common.util.Pair;
import kd.bos.openapi.security.model.CertificateInfo;

public interface CertService {
    public boolean createCert(CertificateInfo certificateInfo);
    public boolean checkCertExits(String accountId,String certType,Long thirdId);
    public CertificateInfo findCert(CertificateInfo certificateInfo);
    public Pair<String, String> generatePairKey();
}
