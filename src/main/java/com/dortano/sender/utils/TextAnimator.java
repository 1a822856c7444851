/*
 * Builds a three-part welcome line, "Welcome", then "to " and "Bluetooth Sender", in a font loaded
 * from assets, and plays it on a TextSurface as one timed sequence. Every part starts at alpha 0,
 * and the reveal, slide and colour animations bring each part in.
 */
package com.dortano.sender.utils;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import su.levenetc.android.textsurface.Text;
import su.levenetc.android.textsurface.TextBuilder;
import su.levenetc.android.textsurface.TextSurface;
import su.levenetc.android.textsurface.animations.ChangeColor;
import su.levenetc.android.textsurface.animations.Delay;
import su.levenetc.android.textsurface.animations.Parallel;
import su.levenetc.android.textsurface.animations.Sequential;
import su.levenetc.android.textsurface.animations.ShapeReveal;
import su.levenetc.android.textsurface.animations.SideCut;
import su.levenetc.android.textsurface.animations.Slide;
import su.levenetc.android.textsurface.animations.TransSurface;
import su.levenetc.android.textsurface.contants.Align;

public class TextAnimator {
    public static void playWelcomeAnimation(TextSurface textSurface, AssetManager am){

        // The font must exist at assets/fonts/reg.otf; createFromAsset throws at runtime if it is
        // missing.
        Typeface regular = Typeface.createFromAsset(am, "fonts/reg.otf");
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(regular);
        Text text1 = TextBuilder
                .create("Welcome")
            .setPaint(paint)
            .setSize(36)
            .setAlpha(0)
            .setColor(0xffffffff)
            .setPosition(Align.SURFACE_CENTER)
            .build();
        // This part is placed below "Welcome", and text3 sits to its right, so the last two parts
        // read as one line under the greeting.
        Text text2 = TextBuilder
            .create("to ")
            .setPaint(paint)
            .setSize(30)
            .setAlpha(0)
            .setColor(0xffff0000)
            .setPosition(Align.BOTTOM_OF, text1)
            .build();
        // 0xffff0000 is opaque red in ARGB; ChangeColor turns this part white at the end of the
        // sequence.
        Text text3 = TextBuilder
            .create("Bluetooth Sender")
            .setPaint(paint)
            .setSize(30)
            .setAlpha(0)
            .setColor(0xffff0000)
            .setPosition(Align.RIGHT_OF, text2)
            .build();
        // Order: "Welcome" is cut in over 750 ms, then cut out over 600 ms while a second reveal
        // starts 300 ms in; next "to " appears as the surface moves to it, a 500 ms pause follows,
        // and "Bluetooth Sender" slides in and turns white over 750 ms.
        textSurface.play(new Sequential(
                ShapeReveal.create(text1, 750, SideCut.show(1), false),
                new Parallel(
                        ShapeReveal.create(text1, 600, SideCut.hide(1), false),
                        new Sequential(
                                Delay.duration(300),
                                ShapeReveal.create(text1, 600, SideCut.show(1), false))
                ),
                new Parallel(
                        new TransSurface(500, text2, 32),
                        ShapeReveal.create(text2, 1300, SideCut.show(1), false)),
            Delay.duration(500),
            new Parallel(
                    new TransSurface(750, text3, 32),
                    Slide.showFrom(1, text3, 750),
                    ChangeColor.to(text3, 750, Color.WHITE))
        ));
    }
}
