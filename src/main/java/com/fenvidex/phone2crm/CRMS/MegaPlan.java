/*
 * Declares this CRM with no overrides, so it behaves exactly as EntityBaseConfig.
 */
package com.fenvidex.phone2crm.CRMS;

import android.content.Context;

import com.fenvidex.phone2crm.tools.EntityBaseConfig;

public class MegaPlan extends EntityBaseConfig {
    public MegaPlan(Context context) {
        super(context);
    }
}
