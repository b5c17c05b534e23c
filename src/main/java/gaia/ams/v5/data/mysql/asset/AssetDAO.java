/*
 * JDBI SQL object for the asset table. It creates the table, looks up and writes rows keyed by
 * binary id, counts rows, and sums values per type. The model layer opens it per call, and row
 * results go through AssetMapper or SumByTypeMapper. The StringTemplate locator is what lets the
 * `<ids>` and `<types>` placeholders expand for @BindIn collections.
 */
package gaia.ams.v5.data.mysql.asset;

import com.nhb.common.db.sql.daos.BaseMySqlDAO;

import gaia.ams.v5.data.mysql.AmsDAO;

import java.util.Collection;
import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlBatch;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.BatchChunkSize;
import org.skife.jdbi.v2.sqlobject.customizers.Mapper;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.stringtemplate.UseStringTemplate3StatementLocator;
import org.skife.jdbi.v2.unstable.BindIn;

@RegisterMapper(AssetMapper.class)
@UseStringTemplate3StatementLocator
public abstract class AssetDAO extends BaseMySqlDAO implements AmsDAO {

    /**
     * Must stay a compile-time constant, because it is concatenated into the SQL text of the
     * annotations below.
     */
    public static final String ASSET_TABLE = "asset";

    /**
     * The name contains no LIKE wildcards, so any row returned means the table is present.
     */
    public boolean checkTableExists() {
        return this.showTable(ASSET_TABLE).size() > 0;
    }

    /**
     * The unique key allows at most one row per account and type pair, so inserting a second row
     * for the same pair fails even when the id differs.
     */
    @SqlUpdate("CREATE TABLE " + ASSET_TABLE
            + "("
            + " `id` BINARY(20) NOT NULL,"
            + " `account_id` BINARY(16) NOT NULL,"
            + " `type` INT(11) NOT NULL DEFAULT 0,"
            + " `value` BIGINT(19) NOT NULL DEFAULT 0,"
            + " `last_updated` BIGINT(13) NOT NULL DEFAULT 0,"
            + " PRIMARY KEY (`id`),"
            + " UNIQUE KEY `account_and_type_unique` (`account_id`,`type`)"
            + ")")
    public abstract void createTable();

    /**
     * Selects only id, value and last_updated, so the mapped bean keeps a null account id and type
     * 0.
     */
    @SqlQuery("SELECT id,value,last_updated FROM `" + ASSET_TABLE + "` where id=:id")
    public abstract AssetBean fetch(@Bind("id") byte[] accountIdAndType);

    @SqlQuery("select id,value,last_updated from `" + ASSET_TABLE + "` where id in (<ids>)")
    public abstract Collection<AssetBean> fetch(@BindIn("ids") Collection<byte[]> ids);

    @SqlUpdate("update `" + ASSET_TABLE + "` set value=:value, last_updated=:lastUpdated where id=:id")
    public abstract void update(@Bind("id") byte[] accountIdAndType, @Bind("value") long value, @Bind("lastUpdated") long timestamp);

    /**
     * The batch binds each bean's id, value and lastUpdated getters and is sent in chunks of 100.
     * For example, 250 beans go out as batches of 100, 100 and 50.
     */
    @SqlBatch("update `" + ASSET_TABLE + "` set value=:value, last_updated=:lastUpdated where id=:id")
    @BatchChunkSize(100)
    public abstract void update(@BindBean Collection<AssetBean> assets);

    /**
     * Binds five getters per bean, so the caller must set id, value, accountId, type and
     * lastUpdated; unset fields bind as null or 0.
     */
    @BatchChunkSize(100)
    @SqlBatch("insert into `" + ASSET_TABLE + "` (id, value, account_id, type, last_updated)"
            + " values"
            + " (:id, :value, :accountId, :type, :lastUpdated)")
    public abstract void insert(@BindBean Collection<AssetBean> beans);

    @SqlUpdate("insert into `" + ASSET_TABLE + "` (id, value, account_id, type, last_updated)"
            + " values"
            + " (:id, :value, :accountId, :type, :lastUpdated)")
    public abstract void insert(@BindBean AssetBean assetBean);

    /**
     * Returns the count of matching rows, filtered by app id and type.
     */
    @SqlQuery("select count(1) as total from asset where app_id=:appId and type=:type")
    public abstract long getTotalAsset(@Bind("appId") byte[] appId, @Bind("type") int type);

    @SqlQuery("select count(1) as total from asset where app_id=:appId")
    public abstract long getTotalAsset(@Bind("appId") byte[] appId);

    /**
     * Selects all columns, so AssetMapper fills every bean field that the row provides.
     */
    @SqlQuery("select * from asset where app_id=:appId and type in (<types>)")
    @Mapper(AssetMapper.class)
    public abstract Collection<AssetBean> fetchPositiveBalanceAssetByType(@Bind("appId") byte[] appId, @BindIn("types") List<Integer> types);

    /**
     * Grouping yields one row per type that has rows; requested types with no rows produce no
     * entry.
     */
    @SqlQuery("select type, sum(value) sum from asset where type in (<types>) group by type")
    @Mapper(SumByTypeMapper.class)
    public abstract List<SumByTypeBean> sumByType(@BindIn("types") Collection<Integer> types);

    /**
     * Mapped through SumByTypeMapper, so a NULL sum from the row is read as 0.
     */
    @SqlQuery("select type, sum(value) sum from asset where type = :type")
    @Mapper(SumByTypeMapper.class)
    public abstract SumByTypeBean sumByType(@Bind("type") int type);
}
