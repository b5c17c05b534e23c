/*
 * Declares a JDBI query that lists tables matching a name pattern, shared by DAOs.
 */
package gaia.ams.v5.data.mysql;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;

public interface AmsDAO {

    @SqlQuery("SHOW TABLES LIKE :tableName")
    List<String> showTable(@Bind("tableName") String table);

}
