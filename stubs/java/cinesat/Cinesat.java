/*
 * STAND-IN for the CINESAT satellite/radar image tool and its csproduct command, which cannot be
 * had here. It works on 8-bit grayscale PNG images whose names carry a YYMMDDhhmm time, and does
 * what the combiners ask of the real tool (run through stubs/cinesat and stubs/csproduct):
 *   dblist ARCHIVE /AT t /FIRST          first image at or after t (nothing when none)
 *   dblist IMAGE /NEXT n minutes /FIRST  first image at or after the image's time plus n minutes
 *   show time IMAGE | show stat IMAGE    "YYYY MM DD hh mm" | "NumberOfPixels: N" and more
 *   addtime t n                          t plus n minutes
 *   OUT = clear IN LT|EQ v x             pixels below (or equal to) v set to x
 *   OUT = linComb A ka B kb c            A*ka + B*kb + c, clipped to 0..255
 *   OUT = listpos IMAGE lo hi            a line "x y value" per pixel in lo..hi
 *   OUT = amf A B ...                    a motion table: the shift of B against A
 *   OUT = project|setcal|setlut|draw IN ...   copies IN through (no projection or lookup table)
 *   nowcast IMAGE TABLE /RDIR=d /TSTEP=t /STEPS=n   each step's image, with zero motion
 *   csproduct norm IN -o OUT             copies IN through
 */
package cinesat;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class Cinesat {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyMMddHHmm");
    private static final Pattern TIME_IN_NAME = Pattern.compile("\\d{10}");

    public static void main(String[] args) throws IOException {
        try {
            run(args);
        } catch (RuntimeException e) {
            System.err.println("cinesat: " + String.join(" ", args) + ": " + e);
            System.exit(1);
        }
    }

    private static void run(String[] a) throws IOException {
        if (a.length >= 3 && a[1].equals("=")) {
            image(a[0], a[2], Arrays.copyOfRange(a, 3, a.length));
        } else if (a[0].equals("dblist")) {
            dblist(new File(a[1]), a[2], a[3]);
        } else if (a[0].equals("show") && a[1].equals("time")) {
            System.out.println(timeOf(new File(a[2])).format(DateTimeFormatter.ofPattern("yyyy MM dd HH mm")));
        } else if (a[0].equals("show") && a[1].equals("stat")) {
            stat(read(a[2]));
        } else if (a[0].equals("addtime")) {
            System.out.println(LocalDateTime.parse(a[1], TIME).plusMinutes(Long.parseLong(a[2])).format(TIME));
        } else if (a[0].equals("nowcast")) {
            nowcast(a);
        } else if (a[0].equals("csproduct") && a[1].equals("norm")) {
            copy(a[2], a[4]);
        } else {
            throw new IllegalArgumentException("unknown command");
        }
    }

    private static LocalDateTime timeOf(File image) {
        Matcher m = TIME_IN_NAME.matcher(image.getName());
        return m.find() ? LocalDateTime.parse(m.group(), TIME) : null;
    }

    /**
     * Prints the path of the first image of the folder at or after the time.
     */
    private static void dblist(File where, String mode, String value) {
        File folder = where;
        LocalDateTime at;
        if (mode.equals("/NEXT")) {
            folder = where.getParentFile();
            at = timeOf(where).plusMinutes(Long.parseLong(value));
        } else {
            at = LocalDateTime.parse(value, TIME);
        }
        File[] images = folder.listFiles(f -> timeOf(f) != null);
        if (images == null)
            return;
        File first = null;
        for (File image : images) {
            if (!timeOf(image).isBefore(at) && (first == null || timeOf(image).isBefore(timeOf(first))))
                first = image;
        }
        if (first != null)
            System.out.println(new File(folder.getPath(), first.getName()).getPath());
    }

    private static void stat(WritableRaster r) {
        int n = r.getWidth() * r.getHeight(), min = 255, max = 0;
        long all = 0;
        for (int y = 0; y < r.getHeight(); y++) {
            for (int x = 0; x < r.getWidth(); x++) {
                int v = r.getSample(x, y, 0);
                min = Math.min(min, v);
                max = Math.max(max, v);
                all += v;
            }
        }
        System.out.println("Pixel\nNumberOfPixels: " + n + "\nAll: " + all + "\nMin: " + min + "\nMax: " + max);
    }

    private static void image(String out, String op, String[] a) throws IOException {
        if (op.equals("clear")) {
            WritableRaster r = read(a[0]);
            int v = Integer.parseInt(a[2]), x = Integer.parseInt(a[3]);
            boolean lt = a[1].equalsIgnoreCase("LT");
            for (int j = 0; j < r.getHeight(); j++)
                for (int i = 0; i < r.getWidth(); i++) {
                    int p = r.getSample(i, j, 0);
                    if (lt ? p < v : p == v)
                        r.setSample(i, j, 0, x);
                }
            write(r, out);
        } else if (op.equals("linComb")) {
            WritableRaster r = read(a[0]), b = read(a[2]);
            double ka = Double.parseDouble(a[1]), kb = Double.parseDouble(a[3]), c = Double.parseDouble(a[4]);
            for (int j = 0; j < r.getHeight(); j++)
                for (int i = 0; i < r.getWidth(); i++) {
                    double v = r.getSample(i, j, 0) * ka + b.getSample(i, j, 0) * kb + c;
                    r.setSample(i, j, 0, (int) Math.max(0, Math.min(255, Math.round(v))));
                }
            write(r, out);
        } else if (op.equals("listpos")) {
            WritableRaster r = read(a[0]);
            int lo = Integer.parseInt(a[1]), hi = Integer.parseInt(a[2]);
            try (PrintWriter w = new PrintWriter(out)) {
                for (int j = 0; j < r.getHeight(); j++)
                    for (int i = 0; i < r.getWidth(); i++) {
                        int p = r.getSample(i, j, 0);
                        if (p >= lo && p <= hi)
                            w.println(i + " " + j + " " + p);
                    }
            }
        } else if (op.equals("amf")) {
            amf(read(a[0]), read(a[1]), out);
        } else if (op.matches("project|setcal|setlut|draw")) {
            copy(a[0], out);
        } else {
            throw new IllegalArgumentException("unknown operation " + op);
        }
    }

    /**
     * Writes the shift (dx, dy), within two pixels, that best matches B to A.
     */
    private static void amf(WritableRaster a, WritableRaster b, String out) throws IOException {
        int bestX = 0, bestY = 0;
        double best = Double.MAX_VALUE;
        for (int dy = -2; dy <= 2; dy++)
            for (int dx = -2; dx <= 2; dx++) {
                double sum = 0;
                int n = 0;
                for (int y = Math.max(0, -dy); y < Math.min(a.getHeight(), b.getHeight() - dy); y++)
                    for (int x = Math.max(0, -dx); x < Math.min(a.getWidth(), b.getWidth() - dx); x++, n++)
                        sum += Math.abs(a.getSample(x, y, 0) - b.getSample(x + dx, y + dy, 0));
                if (n > 0 && sum / n < best) {
                    best = sum / n;
                    bestX = dx;
                    bestY = dy;
                }
            }
        Files.writeString(new File(out).toPath(), "dx dy\n" + bestX + " " + bestY + "\n");
    }

    private static void nowcast(String[] a) throws IOException {
        String dir = null;
        int tStep = 0, steps = 0;
        for (String option : a) {
            if (option.startsWith("/RDIR="))
                dir = option.substring(6);
            else if (option.startsWith("/TSTEP="))
                tStep = Integer.parseInt(option.substring(7));
            else if (option.startsWith("/STEPS="))
                steps = Integer.parseInt(option.substring(7));
        }
        if (!new File(a[2]).isFile())
            throw new IllegalArgumentException("no motion table " + a[2]);
        String name = new File(a[1]).getName();
        for (int k = 1; k <= steps; k++)
            copy(a[1], dir + "/" + name.replaceFirst("[.]", "." + String.format("%03d", k * tStep) + "."));
    }

    private static void copy(String in, String out) throws IOException {
        if (!new File(in).getAbsoluteFile().equals(new File(out).getAbsoluteFile()))
            Files.copy(new File(in).toPath(), new File(out).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static WritableRaster read(String file) throws IOException {
        BufferedImage image = ImageIO.read(new File(file));
        if (image == null)
            throw new IllegalArgumentException("not an image: " + file);
        BufferedImage gray = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        gray.getGraphics().drawImage(image, 0, 0, null);
        return gray.getRaster();
    }

    private static void write(WritableRaster r, String file) throws IOException {
        BufferedImage image = new BufferedImage(r.getWidth(), r.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        image.setData(r);
        ImageIO.write(image, "png", new File(file));
    }
}
