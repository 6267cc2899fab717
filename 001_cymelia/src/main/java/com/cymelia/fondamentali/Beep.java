/*
 * Plays a bundled WAV resource through a Java Sound Clip. If any step throws, it falls back to the
 * system beep.
 */
package com.cymelia.fondamentali;

import java.awt.Toolkit;
import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.apache.commons.compress.utils.IOUtils;

public class Beep {
    public static void beep() {
        try {
            Clip clip = AudioSystem.getClip();

            byte[] bArr = IOUtils.toByteArray(Beep.class.getResourceAsStream("/com/cymelia/fondamentali/beep.wav"));
            ByteArrayInputStream bais = new ByteArrayInputStream(bArr);

            AudioInputStream sound = AudioSystem.getAudioInputStream(bais);
            clip.open(sound);
            clip.start();
            // Closing the stream right after open is fine because open loads the clip data. start
            // plays asynchronously.
            sound.close();
        } catch (Exception e) {
            Toolkit.getDefaultToolkit().beep();
        }
    }}
