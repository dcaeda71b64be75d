/*
 * Fetches the dynamic store's feed or packs from Houston for one game, platform and language. The
 * request type picks both the path and the listener, so a Feed request answers through the feed
 * listener and a Packs request through the product listener.
 */
package com.calranor.orion.monetisationcore.houston;

import com.calranor.orion.monetisationcore.MonetisationEvents;

/**
 * The dynamic store's feed or packs on Houston, for a game, a platform and a language.
 */
public class HoustonDynamicStore extends HoustonRequest {
    public enum RequestType {
        Feed,
        Packs
    }

    private final MonetisationEvents monetisationEvents;
    private final RequestType requestType;

    public HoustonDynamicStore(int houstonGameId, String platform, String languageCode, MonetisationEvents monetisationEvents, RequestType requestType) {
        // The path is the enum constant's name in lower case: Feed posts to dynamicstore/feed and
        // Packs to dynamicstore/packs.
        super("dynamicstore/" + requestType.name().toLowerCase(), "gameId", houstonGameId, "platform", platform, "language", languageCode);
        this.monetisationEvents = monetisationEvents;
        this.requestType = requestType;
    }

    @Override
    protected void onResult(int responseCode, String debugMessage, String json) {
        // The enum has only two constants, so the else branch is reached only by Packs.
        if (requestType == RequestType.Feed) {
            monetisationEvents.OnFeedDynamicStoreListener(responseCode, debugMessage, json);
        } else {
            monetisationEvents.OnProductDynamicStoreListener(responseCode, debugMessage, json);
        }
    }
}
