/*
 * Mutable Lombok bean for one asset row (id, owning account, type, balance value and last-update
 * time in epoch milliseconds), filled by AssetMapper and bound by name into AssetDAO statements.
 */
package gaia.ams.v5.data.mysql.asset;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Builder
public class AssetBean {

    private byte[] id;
    private byte[] accountId;
    private int type;
    private long lastUpdated;
    private long value;

    public void autoLastUpdated() {
        this.lastUpdated = System.currentTimeMillis();
    }
}
