package com.dormerex.cyberlib.http.ssl;

import java.security.cert.X509Certificate;

/**
 * The server presented a certificate that is not trusted, such as a self-signed one. Unchecked,
 * so it passes through request methods that declare only IOException. The message names the URL
 * and the certificate's subject.
 */
public class UntrustedCertificateException extends RuntimeException {

    public UntrustedCertificateException(String url, X509Certificate cert) {
        super("Untrusted certificate for " + url + ": " + cert.getSubjectX500Principal().getName());
    }
}
