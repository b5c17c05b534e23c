/*
 * Maps each row of the sum-by-type queries into a SumByTypeBean from the type and sum columns;
 * getLong and getInt turn a SQL NULL into 0.
 */
package gaia.ams.v5.data.mysql.asset;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class SumByTypeMapper implements ResultSetMapper<SumByTypeBean> {

    @Override
    public SumByTypeBean map(int index, ResultSet resultSet, StatementContext context) throws SQLException {

        var bean = new SumByTypeBean();

        bean.setType(resultSet.getInt("type"));
        bean.setSum(resultSet.getLong("sum"));

        return bean;
    }

}
