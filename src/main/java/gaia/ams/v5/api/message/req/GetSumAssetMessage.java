package gaia.ams.v5.api.message.req;

import lombok.EqualsAndHashCode;

/**
 * Asks each type's total balance, from the cache of sumAssetCacheTtl.
 */
@EqualsAndHashCode(callSuper = true)
public class GetSumAssetMessage extends BaseGetSumAssetMessage {
}
