package gaia.ams.v5.api.message.req;

import lombok.EqualsAndHashCode;

/**
 * Sets each asset's balance to its value, in one transaction.
 */
@EqualsAndHashCode(callSuper = true)
public class SetAssetMessage extends BaseChangeAssetMessage {
}
