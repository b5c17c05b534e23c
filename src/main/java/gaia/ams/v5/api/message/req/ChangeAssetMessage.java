package gaia.ams.v5.api.message.req;

import lombok.EqualsAndHashCode;

/**
 * Adds each value to its asset's balance, in one transaction.
 */
@EqualsAndHashCode(callSuper = true)
public class ChangeAssetMessage extends BaseChangeAssetMessage {
}
