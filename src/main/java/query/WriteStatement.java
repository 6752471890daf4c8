package query;

/** The two write calls of a compiled SQL statement (SupportSQLiteStatement as the shrinker left it). */
public interface WriteStatement {
    int executeUpdateDelete();

    long executeInsert();
}
