package de.ralvadex.development.speakerapp.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store describes it in its purchase data (JSON).
 */
public class Purchase {
    private final String sku;
    private final String developerPayload;

    Purchase(String purchaseData) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        sku = json.getString("productId");
        developerPayload = json.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
