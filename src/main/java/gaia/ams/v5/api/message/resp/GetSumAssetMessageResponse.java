/*
 * Reply to GetSumAssetMessage, with the shared per-type totals layout.
 */
package gaia.ams.v5.api.message.resp;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
public class GetSumAssetMessageResponse extends BaseGetSumAssetMessageResponse {
}
