/*
 * Adapts an Android SQLiteStatement to the WriteStatement interface: the parent program handles
 * binding, while the two execute methods forward to the wrapped statement and return its
 * affected-row count or new row id.
 */
package database;

import android.database.sqlite.SQLiteStatement;

import androidx.sqlite.db.framework.FrameworkSQLiteProgram;

import query.WriteStatement;

public final class SqliteStatement extends FrameworkSQLiteProgram implements WriteStatement {
    public final SQLiteStatement statement;

    public SqliteStatement(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override // query.WriteStatement
    public final int executeUpdateDelete() {
        return this.statement.executeUpdateDelete();
    }

    @Override // query.WriteStatement
    public final long executeInsert() {
        return this.statement.executeInsert();
    }
}
