/*
 * Checks that the solution user token passes validation by a security token service created from
 * the SSO registration. The promise resolves to the boolean that validateToken returns.
 */
package com.vmware.srm.client.infrastructure.health;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.websso.SsoContext;
import com.vmware.srm.client.topology.impl.sso.SsoFacade;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;

class SuTokenChecker {
   Promise<Boolean> doCheck(SsoContext ssoContext) {
      Promise<SecurityTokenService> stsPromise =
         Promises.from(() -> SsoFacade.createSts(ssoContext.getSsoRegistration()));
      // The token is requested at the same time as the STS is created; validation waits for both
      // results.
      Promise<SamlToken> suTokenPromise = ssoContext.getSolutionUserTokenProvider()
         .getToken();
      // Validates the Solution User token against the STS.
      return stsPromise
         .thenCombineCompose(suTokenPromise, (sts, suToken) -> {
            // Validation runs inside Promises.from so the call is wrapped as a promise for the
            // composition.
            return Promises.from(() -> {
               return sts.validateToken(suToken);
            });
         });
   }
}
