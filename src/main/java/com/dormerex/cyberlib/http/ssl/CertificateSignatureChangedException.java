package com.dormerex.cyberlib.http.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A server's certificate differs from the one seen before. Carries the new certificate.
 */
public class CertificateSignatureChangedException extends CertificateException {
    public final X509Certificate cert;

    public CertificateSignatureChangedException(X509Certificate cert) {
        super("Certificate signature changed: " + cert.getSubjectX500Principal().getName());
        this.cert = cert;
    }
}
