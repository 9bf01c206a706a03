/*
 * Turns the query parameters of an HTTP request into an immutable SitePairRequestData and lets
 * callers branch on its pairing mode without a switch statement. process reads the "mode"
 * parameter and the six server GUID parameters. It resolves the mode to a SitePairMode constant. A
 * caller then passes the returned data to data.mode.accept(visitor, data), and the constant calls
 * the one ModeVisitor method that matches it. No state is held between calls.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.navigation;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.Validate;

public class SitePairRequestProcessor {
    /**
     * Holds the parsed request values. Each GUID field holds whatever getParameter returned, so an
     * absent parameter leaves it null.
     */
    public static final class SitePairRequestData {
        public final SitePairMode mode;
        public final String vcGuid;
        public final String pairVcGuid;
        public final String srmGuid;
        public final String pairSrmGuid;
        public final String hmsGuid;
        public final String pairHmsGuid;

        public SitePairRequestData(final SitePairMode mode, final String vcGuid, final String pairVcGuid,
                                   final String srmGuid, final String pairSrmGuid, final String hmsGuid,
                                   final String pairHmsGuid) {
            this.mode = mode;
            this.vcGuid = vcGuid;
            this.pairVcGuid = pairVcGuid;
            this.srmGuid = srmGuid;
            this.pairSrmGuid = pairSrmGuid;
            this.hmsGuid = hmsGuid;
            this.pairHmsGuid = pairHmsGuid;
        }
    }

    /**
     * Each method matches one SitePairMode constant and is reached only through that constant's
     * accept, so an implementation must handle all five modes.
     */
    public interface ModeVisitor {
        void visitAll(SitePairRequestData requestData);
        void visitSrm(SitePairRequestData requestData);
        void visitHms(SitePairRequestData requestData);
        void visitHmsRobo(SitePairRequestData requestData);
        void visitFree(SitePairRequestData requestData);
    }

    /**
     * Each constant overrides the abstract accept. A new constant will not compile until it
     * supplies accept, and it usually needs a matching visitor method too.
     */
    public enum SitePairMode {
        ALL {
            public void accept(ModeVisitor mv, SitePairRequestData requestData) {
                mv.visitAll(requestData);
            };
        },
        SRM {
            public void accept(ModeVisitor mv, SitePairRequestData requestData) {
                mv.visitSrm(requestData);
            };

        },
        HMS {
            public void accept(ModeVisitor mv, SitePairRequestData requestData) {
                mv.visitHms(requestData);
            };

        },
        /**
         * The constant is named ROBO, but its visitor method is visitHmsRobo.
         */
        ROBO {
            public void accept(ModeVisitor mv, SitePairRequestData requestData) {
                mv.visitHmsRobo(requestData);
            };
        },
        FREE {
            public void accept(ModeVisitor mv, SitePairRequestData requestData) {
                mv.visitFree(requestData);
            };
        };

        /**
         * Double dispatch: the constant picks the visitor method, and the same request data is
         * passed through unchanged.
         */
        public abstract void accept(ModeVisitor mv, SitePairRequestData requestData);
    }

    private static final String MODE = "mode";
    private static final String VC_GUID = "vcGuid";
    private static final String PAIR_VC_GUID = "pairVcGuid";
    private static final String SRM_GUID = "srmGuid";
    private static final String PAIR_SRM_GUID = "pairSrmGuid";
    private static final String HMS_GUID = "hmsGuid";
    private static final String PAIR_HMS_GUID = "pairHmsGuid";

    /**
     * Only the mode is validated. Every GUID is passed through as given, whether present, empty or
     * null.
     */
    public SitePairRequestData process(final HttpServletRequest request) {
        String modeValue = request.getParameter(MODE);
        // A missing or empty mode throws IllegalArgumentException here, before valueOf could fail
        // on null.
        Validate.notEmpty(modeValue, "Site-pair mode not specified");
        // Matching ignores case, so "robo" or "Robo" becomes ROBO. Any other text, such as "pair",
        // makes valueOf throw IllegalArgumentException.
        SitePairMode mode = SitePairMode.valueOf(modeValue.toUpperCase());
        String vcGuid = request.getParameter(VC_GUID);
        String pairVcGuid = request.getParameter(PAIR_VC_GUID);
        String srmGuid = request.getParameter(SRM_GUID);
        String pairSrmGuid = request.getParameter(PAIR_SRM_GUID);
        String hmsGuid = request.getParameter(HMS_GUID);
        String pairHmsGuid = request.getParameter(PAIR_HMS_GUID);

        return new SitePairRequestData(mode, vcGuid, pairVcGuid, srmGuid, pairSrmGuid, hmsGuid, pairHmsGuid);
    }
}
