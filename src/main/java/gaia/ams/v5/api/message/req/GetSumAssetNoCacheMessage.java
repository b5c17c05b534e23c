package gaia.ams.v5.api.message.req;

import lombok.EqualsAndHashCode;

/**
 * Asks each type's total balance, from the cache of the shorter fixed time to live.
 */
@EqualsAndHashCode(callSuper = true)
public class GetSumAssetNoCacheMessage extends BaseGetSumAssetMessage {
}
