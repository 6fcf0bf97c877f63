/*
 * Describes a golden image as a provider resource with an image type, a snapshot and a parent.
 */
package com.solbevo.vdi.provider.api.model.spec;

import com.solbevo.vdi.provider.api.enums.ImageType;
import com.solbevo.vdi.provider.api.util.StringHelper;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GoldenImageSpec extends ProviderResourceSpec {
    ImageType imageType;
    SnapshotSpec snapshotSpec;
    /**
     * The parent is another GoldenImageSpec, so images can nest one inside another with no depth
     * limit set in this class.
     */
    GoldenImageSpec parent;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("GoldenImageSpec{");
        appendToStringFields(sb);
        sb.append("}");
        return sb.toString();
    }

    @Override
    protected void appendToStringFields(StringBuilder sb) {
        super.appendToStringFields(sb);
        StringHelper.appendField(sb,"imageType", imageType);
        StringHelper.appendField(sb,"snapshotSpec", snapshotSpec);
        // The parent is printed after this image's own fields.
        StringHelper.appendField(sb,"parent", parent);
    }
}
