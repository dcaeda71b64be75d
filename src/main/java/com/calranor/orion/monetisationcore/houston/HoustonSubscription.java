/*
 * Asks Houston for a user's active subscriptions. The body sends the application username as user,
 * together with the game id and the platform, to the subscriptions path, and the result goes
 * unchanged to OnHoustonSubscriptionsListener.
 */
package com.calranor.orion.monetisationcore.houston;

import com.calranor.orion.monetisationcore.MonetisationEvents;

/**
 * The user's active subscriptions on Houston.
 */
public class HoustonSubscription extends HoustonRequest {
    private final MonetisationEvents monetisationEvents;

    public HoustonSubscription(String applicationUsername, int houstonGameId, String platform, MonetisationEvents monetisationEvents) {
        super("subscriptions", "user", applicationUsername, "gameId", houstonGameId, "platform", platform);
        this.monetisationEvents = monetisationEvents;
    }

    @Override
    protected void onResult(int responseCode, String debugMessage, String json) {
        monetisationEvents.OnHoustonSubscriptionsListener(responseCode, debugMessage, json);
    }
}
