package com.calnovex.watchappstore.shared;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130837537;
        public static final int ic_apps_white_18dp = 2130837532;
        public static final int ic_directions_walk_white_18dp = 2130837534;
        public static final int ic_favorite_white_18dp = 2130837535;
        public static final int ic_games_white_18dp = 2130837536;
        public static final int ic_star_white_18dp = 2130837542;
        public static final int ic_watch_white_18dp = 2130837543;
    }
    public static final class string {
        public static final int app_name = 2131361794;
        public static final int users_choice = 2131361835;
        public static final int tools_n_utilities = 2131361834;
        public static final int health_n_fitness = 2131361828;
        public static final int lifestyle = 2131361830;
        public static final int games = 2131361827;
        public static final int watch_faces = 2131361837;
    }
}
