/*
 * Builds a TLS socket factory from base64 DER material held in strings, with no files involved. A
 * single in-memory key store holds the CA certificate as a trusted entry and the client key with
 * its one-certificate chain. That same store feeds both the trust manager factory and the key
 * manager factory, and both are then used to initialise a TLS context.
 */
package com.dorrevex.push;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class PahoSocketFactory {
	/** Trusts the base64 DER CA certificate; presents the client certificate with its PKCS#8 RSA key. */
	public static SSLSocketFactory getSocketFactoryFromBase64(String caCrt, String clientCrt, String clientKey,
			String password, String keyStoreType) throws Exception {
		// The MIME decoder skips line separators and any other characters outside the base64
		// alphabet, so base64 text wrapped over several lines still decodes.
		Base64.Decoder base64 = Base64.getMimeDecoder();
		CertificateFactory x509 = CertificateFactory.getInstance("X.509");
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		// Loading with null creates an empty store; until it is loaded, the entry setters throw
		// KeyStoreException.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", x509.generateCertificate(new ByteArrayInputStream(base64.decode(caCrt))));
		// The key must be unencrypted PKCS#8 RSA. The password protects this entry and must be the
		// same one passed to kmf.init below, or the key manager cannot recover the key.
		keyStore.setKeyEntry("client",
				KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(base64.decode(clientKey))),
				password.toCharArray(),
				new Certificate[] { x509.generateCertificate(new ByteArrayInputStream(base64.decode(clientCrt))) });
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// A null SecureRandom makes the context use the provider's default source.
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context.getSocketFactory();
	}
}
