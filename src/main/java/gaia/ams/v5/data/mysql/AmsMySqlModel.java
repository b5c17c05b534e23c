/*
 * Base MySQL model whose ensureAvailable does nothing; AssetModel overrides it to create its
 * table.
 */
package gaia.ams.v5.data.mysql;

import com.nhb.common.db.models.AbstractModel;

import gaia.ams.v5.data.AmsModel;

public class AmsMySqlModel extends AbstractModel implements AmsModel {

    @Override
    public void ensureAvailable() {

    }

}
