/*
 * Gson shape of the backend id list read by fetchSkuList.
 */
package com.jaldavia.app.billing;

import java.util.List;

import nl.littlerobots.squadleader.Keep;

@Keep
public class SkuListResponse {
    public List<String> sku;
}
