/*
 * Declares this CRM with no overrides, so it behaves exactly as EntityBaseConfig does.
 */
package com.fenvidex.phone2crm.CRMS;

import android.content.Context;

import com.fenvidex.phone2crm.tools.EntityBaseConfig;

public class PipelineDeals extends EntityBaseConfig {
    public PipelineDeals(Context context) {
        super(context);
    }
}
