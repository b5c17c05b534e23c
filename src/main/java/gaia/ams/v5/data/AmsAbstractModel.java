/*
 * Base for storage models, joining AbstractModel behaviour with the AmsModel contract.
 */
package gaia.ams.v5.data;

import com.nhb.common.db.models.AbstractModel;

public abstract class AmsAbstractModel extends AbstractModel implements AmsModel {

}
