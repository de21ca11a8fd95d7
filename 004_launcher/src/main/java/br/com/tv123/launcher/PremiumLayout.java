/*
 * Builds a fixed home screen by placing every view at a rectangle in a 1280×720 reference space.
 * The inner Stage records each rectangle and rescales it to the real width and height on every
 * measure and layout pass. The constructor reads the catalog presentation and adds, in order, the
 * background, the logo or drawn brand, the registration card, the header icon buttons, the clock
 * labels, the shortcuts, a banner flipper and a centred bottom row of app tiles, each wired to a
 * Host callback. Tags set on frames and labels are read back by Stage to rescale fonts, corner
 * radii and paddings. The owner calls updateClock repeatedly, registrationQr when a code image is
 * ready, and start/stop to run the banners.
 */
package br.com.tv123.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Home premium desenhada a partir da apresentação do catálogo, em coordenadas de referência
 * 1280×720 escaladas para o tamanho real da tela.
 */
public final class PremiumLayout extends LinearLayout {
    /**
     * Every child goes through stage.place rather than being added to this layout directly, so
     * Stage holds a reference rectangle for each one.
     */
    private final Stage stage;
    private final RemoteAssets assets;
    private final Catalog.Presentation config;
    private final TextView day, weekday, time;
    private final ImageView network;
    private final ViewFlipper banners;
    private final RegistrationCard registrationCard;
    /**
     * Remembers the last network asset name so updateClock reloads the bitmap only when the
     * connection type changes.
     */
    private String networkAsset = "";

    /**
     * Callbacks supplied by the owner; each button runs one on click and some run another on long
     * click, so the layout itself performs no navigation.
     */
    public interface Host {
        void registration();
        void settings();
        void management();
        void network();
        void update();
        void apps();
        void store();
        void open(String id);
        void options(String id);
    }

    /**
     * Views are added in drawing order, so the background is added first and everything else draws
     * above it. initialBanner is the flipper child to show first; it is reduced modulo the banner
     * count, and a negative value is treated as 0.
     */
    public PremiumLayout(
            Context context,
            Host host,
            int initialBanner,
            Catalog catalog,
            RemoteAssets assets) {
        super(context);
        this.assets = assets;
        config = catalog.presentation;
        setOrientation(VERTICAL);
        setFocusableInTouchMode(true);

        stage = new Stage(context);
        addView(stage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ImageView background = picture(this.assets.bitmap(config.background));
        // "cover" crops to fill, "contain" fits inside and keeps proportions, and any other value
        // stretches the image over the whole 1280×720 frame.
        background.setScaleType(
                config.backgroundFit.equals("cover") ? ImageView.ScaleType.CENTER_CROP :
                        config.backgroundFit.equals("contain") ? ImageView.ScaleType.FIT_CENTER :
                                ImageView.ScaleType.FIT_XY);
        stage.place(background, 0, 0, 1280, 720);

        // An image logo is used when one is configured, or the bundled logo when the brand equals
        // the built-in brand name; otherwise Brand draws the name and subtitle as text.
        if (config.logo != null || "TV123".equals(config.brand)) {
            ImageView logo = picture(config.logo == null
                    ? this.assets.bundled("tv123-logo.png")
                    : this.assets.bitmap(config.logo));
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setContentDescription(config.brand);
            GradientDrawable visibleLogoBackground = new GradientDrawable();
            visibleLogoBackground.setColor(0xFF0E2142); visibleLogoBackground.setCornerRadius(14);
            // The rounded backing and outline clipping apply only to brands other than the
            // built-in one.
            if (!"TV123".equals(config.brand)) {
                logo.setBackground(visibleLogoBackground);
                logo.setClipToOutline(true);
            }
            // The bundled logo uses a fixed rectangle instead of config.logoRect.
            place(logo, config.logo == null ? new int[]{65, 53, 300, 100} : config.logoRect);
        } else {
            Brand brand = new Brand(context, config.brand, config.subtitle);
            brand.setContentDescription(config.brand);
            place(brand, config.logoRect);
        }
        // Reference x where the registration card starts: 390 for the bundled logo, otherwise 30
        // past the logo's right edge, capped at 400. Example: logoRect {40, 30, 239, 119} gives
        // min(400, 40+239+30) = 309.
        int logoEnd = config.logo == null && "TV123".equals(config.brand)
                ? 390 : Math.min(400, config.logoRect[0] + config.logoRect[2] + 30);

        // A 1-unit-wide rule at logoEnd+208 that ends at y 60, where the card begins;
        // RegistrationCard draws a matching line at its own x 208.5 from its top edge.
        View rule = new View(context); rule.setBackgroundColor(0xFFC3E9FF);
        stage.place(rule, logoEnd + 208, 34, 1, 26);
        registrationCard = new RegistrationCard(context, this.assets.bundled("support-spider.png"));
        // The card sits inside a tile-coloured frame, and tapping it calls host.registration.
        frameButton(
                registrationCard,
                "Cadastre para obter suporte. Ampliar QR Code para cadastro.",
                "registration",
                logoEnd,
                60,
                326,
                84,
                false,
                host::registration,
                null);

        // Header buttons are flat, meaning transparent with square corners, and use the keys
        // header-0..2. Stage finds their frames by these keys to shift them left when the date
        // text widens. Only settings has a long-click action.
        iconButton(this.assets.bundled("settings-white.png"),
                "Configurações. Segure para ajustes da TV123.", "header-2", 869, 73, 47, 47, true,
                host::settings, host::management);
        // The returned ImageView is kept so that updateClock can swap its icon for the current
        // connection type.
        network = iconButton(this.assets.bundled("no-wifi-white.png"), "Rede", "header-0",
                928, 73, 47, 47, true, host::network, null);
        iconButton(this.assets.bundled("update-white.png"), "Atualizar", "header-1", 987, 73, 47, 47,
                true, host::update, null);

        // These labels start empty and are filled by updateClock at the end of the constructor.
        // The size argument becomes a font-N tag that Stage parses to scale the text.
        day = label("", 14, 1066, 68, 69, 26);
        weekday = label("", 14, 1068, 96, 65, 26);
        label("|", 30, 1137, 69, 10, 54);
        time = label("", 20, 1149, 78, 66, 37);

        // Each action maps to a Host call. Any unknown action, including "app", opens
        // shortcut.appId, and only "app" also gets a long-click options action.
        for (Catalog.Shortcut shortcut : config.shortcuts) {
            Runnable longAction = null;
            Runnable action = switch (shortcut.action) {
                case "settings" -> host::settings;
                case "network" -> host::network;
                case "update" -> host::update;
                case "store" -> host::store;
                case "allApps" -> host::apps;
                default -> () -> host.open(shortcut.appId);
            };
            if (shortcut.action.equals("app")) longAction = () -> host.options(shortcut.appId);
            int[] rect = shortcut.rect;
            iconButton(assets.bitmap(shortcut.image), shortcut.label,
                    "shortcut-" + shortcut.id, rect[0], rect[1], rect[2], rect[3], false, action, longAction);
        }

        // The frame is tagged so Stage can rescale its 13.3 corner radius, and clipping to the
        // rounded outline keeps the banner corners round.
        FrameLayout bannerCard = new FrameLayout(context);
        bannerCard.setTag("banner-card");
        bannerCard.setBackground(shape(config.tileColor, 13.3f));
        bannerCard.setClipToOutline(true);
        bannerCard.setElevation(2);
        place(bannerCard, config.bannerRect);
        banners = new ViewFlipper(context);
        banners.setFlipInterval(config.bannerInterval);
        bannerCard.addView(banners, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        for (Catalog.Image image : config.banners) {
            banners.addView(picture(this.assets.bitmap(image)), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // With no banners the card is hidden and the flipper is left empty. Otherwise, for
        // example, initialBanner 7 with 3 banners shows child 1.
        if (config.banners.isEmpty()) bannerCard.setVisibility(View.GONE);
        else banners.setDisplayedChild(Math.max(0, initialBanner) % config.banners.size());

        // The configured tile width is capped so that the row plus its gaps fits within 1280 minus
        // 120 of margin. Example: with 5 tiles, gap 20 and tileWidth 250, (1280-120-80)/5 = 216,
        // so the row is 5*216+80 = 1160 wide and starts at x (1280-1160)/2 = 60.
        int bottomCount = config.bottomRow.size();
        int tileWidth = Math.min(config.tileWidth,
                (1280 - 120 - config.tileGap * (bottomCount - 1)) / bottomCount);
        int rowWidth = bottomCount * tileWidth + config.tileGap * (bottomCount - 1);
        int rowX = (1280 - rowWidth) / 2;
        for (int index = 0; index < bottomCount; index++) {
            // Every bottomRow id must resolve through catalog.find, because entry is dereferenced
            // without a check.
            Catalog.Entry entry = catalog.find(config.bottomRow.get(index));
            LinearLayout button = new LinearLayout(context);
            button.setOrientation(VERTICAL);
            button.setGravity(Gravity.CENTER);
            button.setPadding(6, 2, 6, 3);
            // Entries without their own icon fall back to a bundled image chosen by id.
            Bitmap source = entry.icon == null
                    ? this.assets.bundled(legacyIcon(entry.id))
                    : this.assets.bitmap(entry.icon);
            // A fraction below 1 keeps only the top part of the icon, with at least 1 pixel of
            // height. Example: a 200-pixel-tall image with fraction 0.75 keeps 150 rows.
            if (entry.iconCropFraction < 1) {
                source = Bitmap.createBitmap(
                        source, 0, 0, source.getWidth(), Math.max(1, (int) (source.getHeight() * entry.iconCropFraction)));
            }
            ImageView icon = picture(source);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Height 0 with weight 1 lets the icon take whatever height the 25-unit caption
            // leaves.
            button.addView(icon, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            TextView caption = new TextView(context);
            caption.setText(entry.homeLabel);
            caption.setTextColor(Color.WHITE);
            caption.setGravity(Gravity.CENTER);
            caption.setSingleLine(true);
            caption.setEllipsize(TextUtils.TruncateAt.END);
            // Set in raw pixels here; Stage rescales it on every measure.
            caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.labelSize);
            button.addView(caption, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 25));
            // The all-apps tile opens the app list and has no long-click action. Every other tile
            // opens its entry and offers options on long click.
            boolean apps = entry.homeAction.equals("allApps");
            frameButton(button, entry.homeLabel, "app-" + entry.id,
                    rowX + index * (tileWidth + config.tileGap), config.tileY,
                    tileWidth, config.tileHeight, false,
                    apps ? host::apps : () -> host.open(entry.id),
                    apps ? null : () -> host.options(entry.id));
        }
        // Fills the clock labels and network icon once, so they are not blank before the first
        // periodic update.
        updateClock();
    }

    /**
     * Bundled fallback icon names for entries without a catalog icon; any unlisted id gets the
     * default image.
     */
    private static String legacyIcon(String id) {
        return switch (id) {
            case "aura" -> "aurapro.png";
            case "fantasma" -> "fantasma.png";
            case "Button1" -> "tvzera2.png";
            case "Button3" -> "uniplay.png";
            case "Button4" -> "aptoide-tv-white.png";
            default -> "fastplay.png";
        };
    }
    /**
     * rect is {left, top, width, height} in reference units.
     */
    private void place(View view, int[] rect) { stage.place(view, rect[0], rect[1], rect[2], rect[3]); }

    private ImageView picture(Bitmap bitmap) {
        ImageView image = new ImageView(getContext()); image.setImageBitmap(bitmap);
        image.setScaleType(ImageView.ScaleType.FIT_XY); return image;
    }

    /**
     * The radius is in pixels for now; Stage overwrites it with a scaled value during measure.
     */
    private GradientDrawable shape(int color, float radius) {
        GradientDrawable shape = new GradientDrawable(); shape.setColor(color);
        shape.setCornerRadius(radius); return shape;
    }

    /**
     * Returns the inner ImageView so the caller can replace its bitmap later.
     */
    private ImageView iconButton(Bitmap icon, String description, String key,
            int x, int y, int width, int height, boolean flat,
            Runnable action, Runnable menu) {
        ImageView image = picture(icon);
        frameButton(image, description, key, x, y, width, height, flat, action, menu);
        return image;
    }

    /**
     * Wraps the button in a FrameLayout tagged frame-<key>. The frame's background draws the tile
     * colour and, while the button is focused, the focus stroke. Stage positions the frame, not
     * the button.
     */
    private void frameButton(View button, String description, String key,
            int x, int y, int width, int height, boolean flat,
            Runnable action, Runnable menu) {
        FrameLayout frame = new FrameLayout(getContext()); frame.setTag("frame-" + key);
        GradientDrawable shape = shape(flat ? 0x00FFFFFF : config.tileColor, flat ? 0 : 6.65f);
        frame.setBackground(shape); frame.addView(button, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        stage.place(frame, x, y, width, height);
        button.setId(View.generateViewId()); button.setTag(key); button.setContentDescription(description);
        button.setFocusable(true); button.setClickable(true);
        // Blocking descendant focus keeps focus on the composite tile itself, not its inner icon
        // or caption.
        if (button instanceof ViewGroup holder) holder.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // The platform's default highlight is turned off on API 26+ because the frame stroke
        // already shows focus.
        if (Build.VERSION.SDK_INT >= 26) button.setDefaultFocusHighlightEnabled(false);
        // A touch moves focus to the button first, so the stroke follows the finger. Returning
        // false lets the click still be delivered.
        button.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) view.requestFocusFromTouch();
            return false;
        });
        button.setOnClickListener(view -> action.run());
        // The stroke is 4 reference units scaled to the current stage width, with a minimum of 1
        // pixel. Example: a 1920-wide stage gives round(1920*4/1280) = 6 pixels. Losing focus sets
        // the width to 0.
        button.setOnFocusChangeListener((view, focused) -> {
            shape.setStroke(focused ? Math.max(1,
                    Math.round(stage.getWidth() * 4 / 1280f)) : 0, config.focusColor);
            frame.invalidate();
        });
        // Returning true consumes the long click, so the plain click action does not also run.
        if (menu != null) button.setOnLongClickListener(view -> { menu.run(); return true; });
    }

    /**
     * The font-<size> tag is required: Stage parses the digits after the five-character prefix as
     * the reference text size.
     */
    private TextView label(String text, int size, int x, int y, int width, int height) {
        TextView view = new TextView(getContext()); view.setText(text); view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER); view.setSingleLine(true);
        view.setTag("font-" + size); stage.place(view, x, y, width, height);
        return view;
    }

    /**
     * Dates use the device locale, so the weekday length varies, which Stage offsets by shifting
     * the header. Only labels whose text changed and an icon whose asset changed are touched.
     */
    public void updateClock() {
        Date now = new Date(); Locale locale = Locale.getDefault();
        set(day, new SimpleDateFormat("d/M", locale).format(now));
        set(weekday, new SimpleDateFormat("EEEE", locale).format(now));
        set(time, new SimpleDateFormat("HH:mm", locale).format(now));
        // Connected ethernet shows the ethernet icon and any other connected type shows the wifi
        // icon. No active network, an unconnected one or a missing service all show the no-wifi
        // icon.
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        String next = info != null && info.isConnected() ? info.getType() == ConnectivityManager.TYPE_ETHERNET
                ? "ethernet-white.png" : "wifi-white.png" : "no-wifi-white.png";
        if (!next.equals(networkAsset)) { network.setImageBitmap(assets.bundled(next)); networkAsset = next; }
    }
    /**
     * The text is compared first so that equal text is never set again.
     */
    private void set(TextView view, String text) { if (!text.contentEquals(view.getText())) view.setText(text); }

    /**
     * Stores the bitmap on the card and redraws it; null removes the QR from the drawing.
     */
    public void registrationQr(Bitmap bitmap) { registrationCard.image = bitmap; registrationCard.invalidate(); }

    /**
     * The index a caller can pass back as initialBanner to resume on the same banner when
     * rebuilding.
     */
    public int bannerIndex() { return banners.getDisplayedChild(); }
    /**
     * Flipping starts only when the layout is shown and there are at least two banners to
     * alternate.
     */
    public void start() { if (isShown() && banners.getChildCount() > 1) banners.startFlipping(); }
    public void stop() { banners.stopFlipping(); }

    private final class Stage extends FrameLayout {
        /**
         * Keyed by view identity. Every child needs an entry, because measure and layout read it
         * without a check.
         */
        final Map<View, RectF> positions = new IdentityHashMap<>();
        Stage(Context context) { super(context); setClipChildren(false); }
        void place(View view, float left, float top, float width, float height) {
            positions.put(view, new RectF(left, top, left + width, top + height)); addView(view);
        }

        /**
         * Takes the full size offered and derives separate horizontal and vertical scales. It then
         * rescales text, corner radii and tile paddings, and measures each child to its exact
         * scaled rectangle.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
            setMeasuredDimension(width, height);
            float scale = width / 1280f;
            float scaleY = height / 720f;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                // Every direct TextView child must carry a font-N tag; the digits from index 5 on
                // are its reference size.
                if (child instanceof TextView text) {
                    int reference = Integer.parseInt(child.getTag().toString().substring(5));
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, reference * 1.33125f * scale);
                }
                if (child instanceof FrameLayout frame && frame.getBackground() instanceof GradientDrawable drawable) {
                    String key = String.valueOf(child.getTag());
                    // Header frames stay square, the banner card uses 13.3, and every other frame
                    // uses 6.65, each multiplied by the width scale.
                    float reference = key.startsWith("frame-header") ? 0 : key.equals("banner-card") ? 13.3f : 6.65f;
                    drawable.setCornerRadius(reference * scale);
                }
                // A frame whose first child is a LinearLayout is a bottom-row tile, and its second
                // child is the caption.
                if (child instanceof FrameLayout frame && frame.getChildCount() > 0
                        && frame.getChildAt(0) instanceof LinearLayout button) {
                    button.setPadding(Math.round(6 * scale), Math.round(2 * scaleY),
                            Math.round(6 * scale), Math.round(3 * scaleY));
                    TextView text = (TextView) button.getChildAt(1);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.labelSize * scale);
                    text.getLayoutParams().height = Math.round(25 * scaleY);
                }
            }
            // Texto do dia ou da semana mais largo que 65 empurra a data e os ícones do cabeçalho para a esquerda.
            int weekdayWidth = Math.round(weekday.getPaint().measureText(weekday.getText().toString()) / scale);
            int dateWidth = Math.round(day.getPaint().measureText(day.getText().toString()) / scale);
            // The larger overflow past 65 units of either label shifts the date, the weekday and
            // all three header frames left together. Example: a weekday measuring 80 units shifts
            // them by 15.
            float rightEdgeShift = Math.max(Math.max(0, weekdayWidth - 65), dateWidth - 65);
            // The right edges stay fixed at 1135 and 1133 while the left edges move, so wider
            // labels grow leftward.
            positions.put(day, new RectF(1066 - rightEdgeShift, 68, 1135, 94));
            positions.put(weekday, new RectF(1068 - rightEdgeShift, 96, 1133, 122));
            String[] headerKeys = {"frame-header-2", "frame-header-0", "frame-header-1"};
            int[] headerX = {869, 928, 987};
            for (int index = 0; index < headerKeys.length; index++) {
                // Frames are found by the frame-<key> tag that frameButton sets.
                View header = findViewWithTag(headerKeys[index]);
                positions.put(header, new RectF(headerX[index] - rightEdgeShift, 73,
                        headerX[index] + 47 - rightEdgeShift, 120));
            }
            // Each size comes from rounding both edges separately, so adjacent rectangles meet on
            // the same pixel. Example: at scale 1.5 a span from 65 to 130 gets round(195) -
            // round(97.5) = 195 - 98 = 97 pixels.
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index); RectF bounds = positions.get(child);
                child.measure(
                        MeasureSpec.makeMeasureSpec(Math.round(bounds.right * scale) - Math.round(bounds.left * scale), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.round(bounds.bottom * scaleY) - Math.round(bounds.top * scaleY), MeasureSpec.EXACTLY));
            }
        }

        /**
         * Uses the same rounded edges as onMeasure, so each laid-out size matches the measured
         * size.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            float scale = getWidth() / 1280f;
            float scaleY = getHeight() / 720f;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index); RectF bounds = positions.get(child);
                child.layout(Math.round(bounds.left * scale), Math.round(bounds.top * scaleY),
                        Math.round(bounds.right * scale), Math.round(bounds.bottom * scaleY));
            }
        }
    }

    /**
     * Draws the brand and subtitle in a 239×119 reference box that is scaled non-uniformly to the
     * view.
     */
    private static final class Brand extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); final String brand, subtitle;
        Brand(Context context, String brand, String subtitle) { super(context); this.brand = brand; this.subtitle = subtitle; }
        @Override protected void onDraw(Canvas canvas) {
            float scale = getWidth() / 239f, scaleY = getHeight() / 119f; canvas.save(); canvas.scale(scale, scaleY);
            // The brand text starts at size 73 and drops one unit at a time until it measures at
            // most 235 units. The subtitle does the same from 11 in half-unit steps.
            paint.setColor(Color.WHITE); paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); paint.setTextSize(73);
            while (paint.measureText(brand) > 235) paint.setTextSize(paint.getTextSize() - 1);
            canvas.drawText(brand, 0, 80, paint);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL)); paint.setTextSize(11);
            while (paint.measureText(subtitle) > 235) paint.setTextSize(paint.getTextSize() - .5f);
            canvas.drawText(subtitle, 1, 105, paint); canvas.restore();
        }
    }

    /**
     * Draws the registration tile in a 326×84 reference box, and also draws a QR on a light square
     * at the right once registrationQr supplies one.
     */
    private static final class RegistrationCard extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Bitmap mascot;
        private Bitmap image;
        RegistrationCard(Context context, Bitmap mascot) { super(context); this.mascot = mascot; }

        @Override protected void onDraw(Canvas canvas) {
            // Everything up to the matching restore is drawn in reference units.
            super.onDraw(canvas); canvas.save(); canvas.scale(getWidth() / 326f, getHeight() / 84f);
            // Gradiente de fundo: #173F72 -> #175A82.
            paint.setShader(new LinearGradient(4, 4, 322, 80, 0xFF173F72, 0xFF175A82, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(new RectF(4, 4, 322, 80), 9, 9, paint); paint.setShader(null);
            paint.setColor(0xFFC3E9FF); paint.setStrokeWidth(1); canvas.drawLine(208.5f, 0, 208.5f, 9, paint);
            paint.setColor(Color.WHITE); paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            paint.setTextSize(22); paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("Cadastre para", 168, 35, paint); canvas.drawText("obter suporte", 168, 60, paint);
            if (mascot != null) {
                // Scales uniformly to fit 72×72. Example: a 144×96 bitmap gets scale 0.5 and is
                // drawn 72×48.
                float scale = Math.min(72f / mascot.getWidth(), 72f / mascot.getHeight());
                float width = mascot.getWidth() * scale, height = mascot.getHeight() * scale;
                paint.setFilterBitmap(true);
                // Mascote em até 72px, espelhada verticalmente e centrada em (210, 42).
                canvas.save();
                // Reference y 42 maps back to 84-42 = 42, so the mirror flips the image in place
                // without moving it.
                canvas.translate(0, 84);
                canvas.scale(1, -1);
                canvas.drawBitmap(mascot, null,
                        new RectF(210 - width / 2, 42 - height / 2, 210 + width / 2, 42 + height / 2), paint);
                canvas.restore();
            }
            canvas.restore();
            // O QR é desenhado sem filtragem para manter os módulos nítidos.
            if (image != null) {
                // The QR is drawn in pixel space after the restore, so pixel positions can be
                // snapped exactly.
                float scaleX = getWidth() / 326f, scaleY = getHeight() / 84f;
                // Fundo de 64×64 preenchido com #E4F2FF; o lado do QR é arredondado a múltiplos do módulo.
                int moduleSize = image.getWidth() / 8;
                // moduleSize is one eighth of the bitmap width, and the side snaps down to a
                // multiple of it. Example: a 200-wide bitmap gives a module of 25, and a side of
                // 64*1.5 = 96 becomes 75.
                int side = Math.round(64 * Math.min(scaleX, scaleY)); if (side >= moduleSize) side = side / moduleSize * moduleSize;
                // The centre (284, 42) is the middle of the 252..316 × 10..74 backing square.
                float centerXPixels = 284 * scaleX, centerYPixels = 42 * scaleY;
                int left = Math.round(centerXPixels - side / 2f), top = Math.round(centerYPixels - side / 2f);
                paint.setColor(0xFFE4F2FF);
                canvas.drawRoundRect(new RectF(252 * scaleX, 10 * scaleY, 316 * scaleX, 74 * scaleY),
                        5 * scaleX, 5 * scaleY, paint);
                paint.setFilterBitmap(false);
                canvas.drawBitmap(image, null,
                        new Rect(left, top, left + side, top + side), paint);
            }
        }
    }
}
