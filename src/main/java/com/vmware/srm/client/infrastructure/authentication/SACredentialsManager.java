/*
 * Supplies service-account credentials kept in a store file, and replaces the password when SSO
 * reports that it has expired. getCredentials lets concurrent callers share one pending request.
 * getCredentialsInternal reads the store and probes SSO with isPasswordExpired; if the password
 * has expired, it runs updateSA inside SAStoreManager.update so the new password is written back
 * to the file. If SSO rejects the stored password, the store is read again in case the password
 * was already replaced elsewhere.
 */
package com.vmware.srm.client.infrastructure.authentication;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.vapi.AsyncCallbackPromise;
import com.vmware.srm.client.infrastructure.vapi.VapiServiceImpl;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.sso.CertificateUtils;
import com.vmware.srm.client.topology.impl.sso.SsoFacade;
import com.vmware.srm.client.topology.impl.sso.TokenManager;
import com.vmware.vcenter.svcaccountmgmt.Password;
import com.vmware.vcenter.svcaccountmgmt.PasswordTypes;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.exception.AuthenticationFailedException;
import com.vmware.vim.sso.client.exception.PasswordExpiredException;

import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SACredentialsManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(SACredentialsManager.class);
	/**
	 * Lifetime in seconds of the token requested by the probe: five minutes is 300.
	 */
	private final long EXP_TIME = TimeUnit.MINUTES.toSeconds(5);

	private final SAStoreManager _storeManager;
	private final LsppService _ssoReg;
	private final LsppServiceEndpoint _vapiEp;

	/**
	 * Holds the in-flight request, or null when none is pending; every caller of getCredentials
	 * shares it.
	 */
	private final AtomicReference<Promise<Credentials>> _currentRequest = new AtomicReference<>(null);

	public SACredentialsManager(Path saPath, LsppService ssoReg, LsppServiceEndpoint vapiEp) {
		_storeManager = new SAStoreManager(saPath);
		_ssoReg = ssoReg;
		_vapiEp = vapiEp;
	}

	public Promise<Credentials> getCredentials() {
		PromiseImpl<Credentials> thisPromise = new PromiseImpl<>();

		// materialize succeeds on either outcome, so the slot is cleared after success or failure
		// and the next call starts a fresh request.
		thisPromise.materialize().onSuccess(unused -> _currentRequest.set(null));

		// If another request is already stored, its promise is returned and thisPromise is never
		// started. A failed swap that then reads null means the other request finished in between,
		// so the loop tries again.
		while (!_currentRequest.compareAndSet(null, thisPromise)) {
			Promise<Credentials> current = _currentRequest.get();
			if (current != null) {
				return current;
			}
		}

		getCredentialsInternal(thisPromise);

		return thisPromise;
	}

	private void getCredentialsInternal(PromiseImpl<Credentials> request) {
		_storeManager.read()
				.thenCompose(storedCredentials ->
						isPasswordExpired(storedCredentials).materialize()
								.thenCompose(prExpired -> {
									if (prExpired.isSuccessful()) {
										if (prExpired.getResult()) {
											return _storeManager.update(storedCredentials, this::updateSA);
										} else {
											return Promises.resolve(storedCredentials);
										}
									} else {
										Exception exc = prExpired.getError();
										// Only an authentication failure is looked at again below;
										// every other error rejects the request as it is.
										if (!(exc instanceof AuthenticationFailedException)) {
											return Promises.reject(exc);
										}

										// Password authentication failed; the stored SA password may have been changed meanwhile
										return _storeManager.read()
												.thenCompose(currentCredentials -> {
													// Equal contents mean the password was not changed,
													// so the original failure is reported. Different
													// contents are returned without probing SSO again.
													if (storedCredentials.equals(currentCredentials)) {
														// Password wasn't changed
														return Promises.reject(exc);
													}

													return Promises.resolve(currentCredentials);
												});

									}
								})
				)
				.onError(request::setError)
				.onSuccess(request::setResult);
	}

	private Promise<Boolean> isPasswordExpired(Credentials storedCredentials) {
		return Promises.from(() -> {
			boolean passExpired = false;
			SecurityTokenService sts = SsoFacade.createSts(_ssoReg);
			try {
				// A successful acquireToken only shows that the password still works; the token is
				// not kept. Exceptions other than PasswordExpiredException are not caught here and
				// are left to Promises.from.
				sts.acquireToken(storedCredentials.user, storedCredentials.pass, TokenManager.createSpec(EXP_TIME));
			} catch (PasswordExpiredException exc) {
				LOGGER.info("SA password has expired.");
				passExpired = true;
			}
			return passExpired;
		});
	}

	private Promise<Credentials> updateSA(Credentials storedCredentials) {
		VapiServiceImpl service = null;
		try {
			KeyStore sslStore = CertificateUtils.createTrustStore(_vapiEp.getCertificates());
			service = new VapiServiceImpl(_vapiEp.url, sslStore);
		} catch (Exception e) {
			return Promises.reject(e);
		}

		Password passSvc = service.createStub(Password.class);

		AsyncCallbackPromise<PasswordTypes.OutputSpec> result = new AsyncCallbackPromise<>();
		VapiServiceImpl finalService = service;
		// The vAPI service is disposed once the change call completes, whether it succeeded or
		// failed.
		result.materialize().onSuccess(unused -> finalService.dispose());

		PasswordTypes.ChangeSpec spec = new PasswordTypes.ChangeSpec();
		String user = storedCredentials.user.split("@")[0];// Password service takes user name w/o SSO domain
		spec.setAccountName(user);
		spec.setOldPassword(storedCredentials.pass.toCharArray());
		passSvc.change(spec, result);

		return result.thenApply(outSpec -> new Credentials(storedCredentials.user, new String(outSpec.getNewPassword())));
	}
}
