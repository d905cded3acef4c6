// Stand-in for the host platform: a query result; hands on to the rows of a JDBC ResultSet, read fully into memory.
package kd.bos.algo;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final RowMeta rowMeta;
    private final List<Row> rows = new ArrayList<>();
    private int cursor;

    /** Reads all rows of the result set; field names as the database gives them (lower case in H2 here). */
    public DataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        String[] names = new String[md.getColumnCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = md.getColumnLabel(i + 1).toLowerCase();
        }
        rowMeta = new RowMeta(names);
        while (rs.next()) {
            Map<String, Object> values = new HashMap<>();
            for (int i = 0; i < names.length; i++) {
                Object v = rs.getObject(i + 1);
                if (v instanceof Clob) {
                    v = rs.getString(i + 1);
                }
                values.put(names[i], v);
            }
            rows.add(new Row(values));
        }
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return rows.get(cursor++);
    }

    @Override
    public void close() {
        rows.clear();
    }
}
