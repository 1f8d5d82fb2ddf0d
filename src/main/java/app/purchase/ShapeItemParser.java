/*
 * Reads the fields of one shape item from a JSON object that the caller has already opened,
 * mapping each short key through a fixed option table to a switch case and building a ShapeItem
 * from what it found. Unknown keys are skipped with their values, and absent keys leave their
 * field null, or false for hidden.
 */
package app.purchase;

import android.graphics.PointF;

class ShapeItemParser {

    /**
     * Order matters: selectName returns the index of the matching key, so "nm" is case 0 and "hd"
     * is case 9, and adding or reordering a key means renumbering the switch.
     */
    private static final JsonReader.Options propertyNames = JsonReader.Options.of(
            "nm",
            "sy",
            "pt",
            "p",
            "r",
            "or",
            "os",
            "ir",
            "is",
            "hd");

    static ShapeItem parse(JsonReader reader, com.airbnb.lottie.LottieComposition composition) {

        String name = null;
        ShapeItem.Type type = null;
        AnimatableFloatValue cornerRadius = null;
        AnimatablePointValue<PointF, PointF> position = null;
        AnimatableFloatValue rotation = null;
        AnimatableFloatValue innerRadius = null;
        AnimatableFloatValue outerRadius = null;
        AnimatableFloatValue innerRoundedness = null;
        AnimatableFloatValue outerRoundedness = null;
        boolean hidden = false;

        // Loops over the remaining keys without calling beginObject or endObject, so the caller
        // must position the reader inside the object and close it afterwards; a repeated key
        // overwrites the earlier value.
        while (reader.hasNext()) {
            switch (reader.selectName(propertyNames)) {
                case 0:
                    name = reader.nextString();
                    break;
                case 1:
                    type = ShapeItem.Type.forId(reader.nextInt());
                    break;
                case 2:
                    cornerRadius = AnimatableParsers.parseFloat(reader, composition, false);
                    break;
                case 3:
                    position = AnimatablePointParser.parse(reader, composition);
                    break;
                case 4:
                    rotation = AnimatableParsers.parseFloat(reader, composition, false);
                    break;
                case 5:
                    // Both radii use the two-argument parseFloat, while corner radius, rotation
                    // and both roundedness values pass false to the three-argument form.
                    outerRadius = AnimatableParsers.parseFloat(reader, composition);
                    break;
                case 6:
                    outerRoundedness = AnimatableParsers.parseFloat(reader, composition, false);
                    break;
                case 7:
                    innerRadius = AnimatableParsers.parseFloat(reader, composition);
                    break;
                case 8:
                    innerRoundedness = AnimatableParsers.parseFloat(reader, composition, false);
                    break;
                case 9:
                    hidden = reader.nextBoolean();
                    break;
                default:
                    // selectName returns -1 for an unlisted key without consuming it, so both the
                    // name and its value must be skipped to reach the next key.
                    reader.skipName();
                    reader.skipValue();
            }
        }

        return new ShapeItem(name, type, cornerRadius, position, rotation, innerRadius,
                outerRadius, innerRoundedness, outerRoundedness, hidden);
    }
}
