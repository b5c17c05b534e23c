/*
 * Holds one aggregated row: an asset type and its summed value.
 */
package gaia.ams.v5.data.mysql.asset;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class SumByTypeBean {

    private int type;
    private long sum;

}
