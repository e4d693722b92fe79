/*
 * Collects a factory's name, country, type, times and coordinates in five stacked text inputs and
 * passes them to PingClient.addFactory when the save button is pressed. Setup builds the inputs
 * and two buttons relative to the screen centre. Render draws a dim backdrop and a caption 12
 * pixels above each input, then the widgets. Both buttons, when a client is present, switch back
 * to the screen passed in at construction.
 */
package com.ixlator.crusalis_utils.client.map;

import com.ixlator.crusalis_utils.client.ping.PingClient;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class AddFactoryScreen extends class_437 {
    private final class_437 parentScreen;
    /**
     * Created in setup, so they are null until it runs; the save callback reads their text at
     * press time, not at creation.
     */
    private class_342 nameField, countryField, typeField, timesField, coordsField;

    public AddFactoryScreen(class_437 parentScreen) {
        super(class_2561.method_43470("Add Factory"));
        this.parentScreen = parentScreen;
    }

    @Override
    protected void method_25426() {
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;

        // Inputs sit 40 pixels apart from centreY - 100 to centreY + 60, each 200 wide and 20
        // tall; the captions in render use the same x and the same 40-pixel steps, so moving one
        // means moving the other.
        nameField = new class_342(this.field_22793, centerX - 100, centerY - 100, 200, 20, class_2561.method_43470("Name"));
        countryField = new class_342(this.field_22793, centerX - 100, centerY - 60, 200, 20, class_2561.method_43470("Country"));
        typeField = new class_342(this.field_22793, centerX - 100, centerY - 20, 200, 20, class_2561.method_43470("Type (e.g. Iron)"));
        timesField = new class_342(this.field_22793, centerX - 100, centerY + 20, 200, 20, class_2561.method_43470("Times (e.g. 9am, 3pm)"));
        coordsField = new class_342(this.field_22793, centerX - 100, centerY + 60, 200, 20, class_2561.method_43470("Coords (x, y, z)"));

        this.method_37063(nameField);
        this.method_37063(countryField);
        this.method_37063(typeField);
        this.method_37063(timesField);
        this.method_37063(coordsField);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Save Factory"), btn -> {
            // Coordinates default to zero and are only overwritten when the text splits into
            // exactly three comma-separated parts; "10, 64, -5" gives 10, 64, -5, while "10 64 -5"
            // keeps 0, 0, 0.
            int x = 0, y = 0, z = 0;
            try {
                String[] parts = coordsField.method_1882().split(",");
                if(parts.length == 3) {
                    x = Integer.parseInt(parts[0].trim());
                    y = Integer.parseInt(parts[1].trim());
                    z = Integer.parseInt(parts[2].trim());
                }
            } catch (Exception ignored) {}

            // Sends whatever text the fields hold, empty or not, together with the parsed or
            // default coordinates.
            PingClient.addFactory(nameField.method_1882(), countryField.method_1882(), typeField.method_1882(), timesField.method_1882(), x, y, z);
            if (this.field_22787 != null) this.field_22787.method_1507(parentScreen);
        }).method_46434(centerX - 100, centerY + 95, 95, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), btn -> {
            if (this.field_22787 != null) this.field_22787.method_1507(parentScreen);
        }).method_46434(centerX + 5, centerY + 95, 95, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Translucent black fill over the whole screen goes first so the captions and the widgets
        // drawn afterwards sit on top of it.
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0x90000000);
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;

        context.method_27535(this.field_22793, class_2561.method_43470("Factory Name:"), centerX - 100, centerY - 112, 0xFFFFFFFF);
        context.method_27535(this.field_22793, class_2561.method_43470("Country:"), centerX - 100, centerY - 72, 0xFFFFFFFF);
        context.method_27535(this.field_22793, class_2561.method_43470("Factory Type:"), centerX - 100, centerY - 32, 0xFFFFFFFF);
        context.method_27535(this.field_22793, class_2561.method_43470("Times (comma separated):"), centerX - 100, centerY + 8, 0xFFFFFFFF);
        context.method_27535(this.field_22793, class_2561.method_43470("Coordinates (x, y, z):"), centerX - 100, centerY + 48, 0xFFFFFFFF);

        super.method_25394(context, mouseX, mouseY, delta);
    }
}
