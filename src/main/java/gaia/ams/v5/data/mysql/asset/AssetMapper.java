/*
 * Turns one result row into an AssetBean for JDBI. It reads id and value unconditionally and fills
 * account id, type and last update only when the query returned those columns.
 */
package gaia.ams.v5.data.mysql.asset;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class AssetMapper implements ResultSetMapper<AssetBean> {

    @Override
    public AssetBean map(final int index, final ResultSet resultSet, final StatementContext context)
            throws SQLException {

        var bean = new AssetBean();

        bean.setId(resultSet.getBytes("id"));
        bean.setValue(resultSet.getLong("value"));

        // the following columns are not selected by every query
        try {
            // A missing column makes the getter throw, which is swallowed so the field keeps its
            // default. The fetch queries select no account_id or type, which leaves null and 0.
            bean.setAccountId(resultSet.getBytes("account_id"));
        } catch (Exception e) {
        }

        try {
            bean.setType(resultSet.getInt("type"));
        } catch (Exception e) {
        }

        try {
            bean.setLastUpdated(resultSet.getLong("last_updated"));
        } catch (Exception e) {
        }

        return bean;
    }
}
