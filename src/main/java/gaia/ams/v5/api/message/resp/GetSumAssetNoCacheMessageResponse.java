/*
 * Reply to GetSumAssetNoCacheMessage, with the shared per-type totals layout.
 */
package gaia.ams.v5.api.message.resp;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
public class GetSumAssetNoCacheMessageResponse extends BaseGetSumAssetMessageResponse {
}
