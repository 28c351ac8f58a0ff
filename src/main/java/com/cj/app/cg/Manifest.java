/*
 * Holds the push service permission name as a constant.
 */
package com.cj.app.cg;

public final class Manifest {
    public static final class permission {
        public static final String cg="getui.permission.GetuiService.com.cj.app.cg";
    }
}
