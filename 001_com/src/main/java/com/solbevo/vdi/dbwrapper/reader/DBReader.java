/*
 * Declares what a database reader offers: existence checks for tables, columns and views, plain
 * and date-range selects, access to a shared statement, and close. Every operation except
 * getGeneralStatement reports failures as DBConnectionException.
 */
package com.solbevo.vdi.dbwrapper.reader;

import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.structure.Column;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

public interface DBReader {

    public boolean tableExists(String tableName) throws DBConnectionException;

    public boolean tableColumnExists(String tableName, Column column) throws DBConnectionException;

    public boolean viewExists(String viewName) throws DBConnectionException;

    public Statement getGeneralStatement();

    public void close() throws DBConnectionException;

    /**
     * The date-range methods return a PreparedStatement that is not yet executed, which the caller
     * runs and closes. select instead returns the ResultSet of a query that has already been run.
     */
    public PreparedStatement selectAllByDateRange(String table, String dateCol, Date startDate, Date endDate) throws DBConnectionException;

    public PreparedStatement selectAllByDateRange(String table, String dateCol, Date startDate, Date endDate, boolean ascending) throws DBConnectionException;

    public PreparedStatement selectByDateRange(String table, String[] columns, String dateCol, Date startDate, Date endDate) throws DBConnectionException;

    public PreparedStatement selectByDateRange(String table, String[] columns, String dateCol, Date startDate, Date endDate, boolean ascending) throws DBConnectionException;

    public ResultSet select(String table, String[] columns) throws DBConnectionException;


}
