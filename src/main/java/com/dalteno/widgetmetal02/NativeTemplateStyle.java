package com.dalteno.widgetmetal02;

/**
 * The look of a native ad template. The pages use the template's own look, so the style holds no
 * settings.
 */
public class NativeTemplateStyle {
    public static class Builder {
        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}
