/*
 * Lists the store's app categories, each with a label string resource, an icon drawable resource
 * and a JSON file name derived from the constant.
 */
package com.calnovex.watchappstore.shared;

import java.util.Locale;

public enum Categories {
    USERS_CHOICE(R.string.users_choice, R.drawable.ic_star_white_18dp),
    TOOLS_N_UTILITIES(R.string.tools_n_utilities, R.drawable.ic_apps_white_18dp),
    HEALTH_N_FITNESS(R.string.health_n_fitness, R.drawable.ic_directions_walk_white_18dp),
    LIFESTYLE(R.string.lifestyle, R.drawable.ic_favorite_white_18dp),
    GAMES(R.string.games, R.drawable.ic_games_white_18dp),
    WATCH_FACES(R.string.watch_faces, R.drawable.ic_watch_white_18dp);

    final public int nameId;
    final public int iconId;

    Categories(int nameID, int iconId) {
        this.nameId = nameID;
        this.iconId = iconId;
    }

    final public String filename() {
        // For example, HEALTH_N_FITNESS gives health_n_fitness.json; Locale.ROOT keeps the
        // lowercasing independent of the device language.
        return this.toString().toLowerCase(Locale.ROOT) + ".json";
    }
}
