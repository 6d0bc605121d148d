/*
 * Pairs each schema version number with the asset script that creates that schema; LATEST picks
 * the entry AppDataOpenHelper uses.
 */
package com.calnovex.watchappstore.data;

public enum DbVersion {
    V1(1, "db_v1_create.sql");

    public static final DbVersion LATEST = V1;
    final public int version;
    final public String sqlScriptFile;

    DbVersion(int version, String sqlScriptFile) {
        this.version = version;
        this.sqlScriptFile = sqlScriptFile;
    }
}
