package co.lorrenor.app.designsystem.glass

/**
 * The glass surface pass, AGSL.
 *
 * Given the backdrop frame, the node's rect in that frame, per-node uniforms and the shared scene
 * uniforms set from Kotlin, produces the finished glass pixels.
 */

// language=AGSL
internal const val LENS_AGSL = """
uniform shader content;

uniform float2 layerSize;
uniform float2 origin;
uniform float2 size;
uniform float4 radii;
uniform float4 optics;
uniform float4 edges;
uniform float4 form;
uniform float4 tone;
uniform float4 tint;
uniform float4 tintRange;
uniform float4 light;
uniform float4 shade;
uniform float4 glow;
uniform float4 gloss;
uniform float4 touch;
uniform float2 lightDir;

float radiusAt(float2 p) {
    if (p.x < 0.0) {
        return p.y < 0.0 ? radii.x : radii.w;
    }
    return p.y < 0.0 ? radii.y : radii.z;
}

float sdRoundRect(float2 p, float2 h, float r) {
    float2 q = abs(p) - (h - r);
    return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;
}

float2 outward(float2 p, float2 h, float r) {
    float2 q = abs(p) - (h - r);
    float2 g;
    if (q.x > 0.0 && q.y > 0.0) {
        g = normalize(q);
    } else if (q.x > q.y) {
        g = float2(1.0, 0.0);
    } else {
        g = float2(0.0, 1.0);
    }
    return float2(p.x < 0.0 ? -g.x : g.x, p.y < 0.0 ? -g.y : g.y);
}

float4 tap(float2 c) {
    return float4(content.eval(clamp(c, float2(0.5), layerSize - float2(0.5))));
}

float gauss(float x, float w) {
    float t = x / max(w, 0.0001);
    return exp(-t * t);
}

// Tangent of how far a ray looking straight down turns when it enters glass
// of index [eta] through a surface of slope [s] (Snell's law, exact).
float bend(float s, float eta) {
    float si = s * inversesqrt(1.0 + s * s);
    float sr = si / eta;
    float tr = sr * inversesqrt(max(1.0 - sr * sr, 0.0001));
    return (s - tr) / (1.0 + s * tr);
}

float grain(float2 c) {
    return fract(sin(dot(c, float2(12.9898, 78.233))) * 43758.5453) - 0.5;
}

half4 main(float2 coord) {
    float2 h = size * 0.5;
    float2 p = coord - origin - h;
    float minH = min(h.x, h.y);
    float r = min(radiusAt(p), minH);
    float sd = sdRoundRect(p, h, r);
    float cover = clamp(0.5 - sd, 0.0, 1.0);
    if (cover <= 0.0) {
        return half4(0.0);
    }
    float e = max(-sd, 0.0);

    float2 side = outward(p, h, minH);
    float topW = max(-side.y, 0.0);
    float bottomW = max(side.y, 0.0);
    float bevel = clamp(optics.x * mix(1.0, edges.x, topW) * mix(1.0, edges.z, bottomW), 0.0001, minH);
    float pull = optics.y * mix(1.0, edges.y, topW) * mix(1.0, edges.w, bottomW);
    float open = (edges.z <= 0.0 ? bottomW : 0.0) + (edges.x <= 0.0 ? topW : 0.0);
    float edgeOn = 1.0 - clamp(open, 0.0, 1.0);

    // Normals come from a corner at least as round as the widest band drawn
    // along the rim, so a square corner never shows a seam down its diagonal.
    float rn = clamp(max(1.5 * r, max(bevel, gloss.w)), 0.0, minH);
    float2 n = outward(p, h, rn);
    float2 v = n;
    if (form.w > 0.0 && dot(p, p) > 0.000001) {
        v = normalize(n + form.w * normalize(p));
    }

    float m = max(optics.z, 0.01);
    float2 c0 = origin + h;
    float u = clamp(1.0 - e / bevel, 0.0, 1.0);
    float slope = 0.0;
    float3 col;
    if (u > 0.0) {
        float up = pow(u, form.x);
        slope = min(form.y * pow(u, form.x - 1.0) * pow(max(1.0 - up, 0.0001), 1.0 / form.x - 1.0), 24.0);
        float eta = form.z;
        float k = pull * inversesqrt(eta * eta - 1.0);
        float dg = k * bend(slope, eta);
        if (optics.w > 0.0005) {
            float dr = k * bend(slope, eta - optics.w);
            float db = k * bend(slope, eta + optics.w);
            col = float3(
                tap(c0 + (p - dr * v) / m).r,
                tap(c0 + (p - dg * v) / m).g,
                tap(c0 + (p - db * v) / m).b);
        } else {
            col = tap(c0 + (p - dg * v) / m).rgb;
        }
    } else {
        col = tap(c0 + p / m).rgb;
    }

    float3 W = float3(0.2126, 0.7152, 0.0722);
    col = clamp(mix(float3(dot(col, W)), col, tone.x), 0.0, 1.0);

    float k0 = tone.y;
    float cap = max(tone.z, k0 + 0.0001);
    float y = dot(col, W);
    float ky = y <= k0 ? y : k0 + (cap - k0) * (1.0 - exp(-(y - k0) / (cap - k0)));
    col *= ky / max(y, 0.0001);
    col *= tone.w;

    float amount = tint.a;
    if (tintRange.y > tintRange.x) {
        float2 s = size * 0.3;
        float ya = (dot(tap(c0).rgb, W)
            + dot(tap(c0 + float2(s.x, 0.0)).rgb, W)
            + dot(tap(c0 - float2(s.x, 0.0)).rgb, W)
            + dot(tap(c0 + float2(0.0, s.y)).rgb, W)
            + dot(tap(c0 - float2(0.0, s.y)).rgb, W)) * 0.2;
        amount = mix(tintRange.x, tintRange.y, smoothstep(tintRange.z, tintRange.w, ya));
    }
    col = mix(col, tint.rgb, amount);
    col = col + (1.0 - col) * glow.z;
    if (glow.w > 0.0) {
        col *= 1.0 - glow.w * (1.0 - smoothstep(0.30 * minH, minH, length(p)));
    }

    float ndl = dot(n, lightDir);
    float toward = max(ndl, 0.0);
    float away = max(-ndl, 0.0);
    float rim = gauss(e - 0.75 * light.w, light.w);
    float halo = gauss(e, light.w * 4.5);
    float kt = pow(toward, shade.x);
    float ka = pow(away, shade.x + 1.0);
    float lit = (light.x * kt + light.y * ka + light.z) * rim
        + gloss.x * (light.x * kt + 0.6 * light.y * ka) * halo;
    float cosT = inversesqrt(1.0 + slope * slope);
    float fres = 0.04 + 0.96 * pow(1.0 - cosT, 5.0);
    lit += gloss.y * fres * (0.05 + 0.55 * pow(toward, 1.5) + 0.15 * away * away);
    lit *= edgeOn;
    col *= 1.0 - edgeOn * shade.y * gauss(e - shade.w, shade.z) * (0.4 + 0.6 * away);
    float bounce = edgeOn * glow.x * gauss(e - glow.y, glow.y) * away * away;
    float sheen = gloss.z * smoothstep(0.05, 1.0, dot(p, lightDir) / max(h.x, h.y));
    float finger = 0.0;
    if (touch.w > 0.0) {
        finger = touch.w * (1.0 - smoothstep(0.0, max(touch.z, 0.0001), distance(p + h, touch.xy)));
    }
    float lift = clamp(lit + bounce + sheen + finger, 0.0, 1.0);
    col = 1.0 - (1.0 - clamp(col, 0.0, 1.0)) * (1.0 - lift);
    // Half a step of noise: a frosted dark gradient must not band on an 8-bit screen.
    col = clamp(col + grain(coord) / 255.0, 0.0, 1.0);

    return half4(half3(col * cover), half(cover));
}
"""
