package at.letto.security;

import at.letto.tools.rest.TokenException;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import lombok.Getter;

import javax.crypto.SecretKey;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The login token of a user: a JWT signed with HMAC-SHA256 that carries the user, the ids, the
 * school, the roles, the language and the expiry. It is only ever built from a token string that
 * verifies against the secret.
 */
@Getter
public class LettoToken {

    private final String token;
    private final String username;
    private final Integer idUser;
    private final Integer idSchule;
    private final String school;
    private final List<String> roles;
    private final String sprache;
    private final Date expirationDate;

    /** Parses the token and checks its signature and expiry; throws TokenException if either fails. */
    public LettoToken(String token, String secret) {
        Claims c;
        try {
            c = Jwts.parser().verifyWith(key(secret)).build().parseSignedClaims(token).getPayload();
        } catch (JwtException | IllegalArgumentException e) {
            throw new TokenException("token invalid: " + e.getMessage());
        }
        this.token          = token;
        this.username       = c.getSubject();
        this.idUser         = c.get("idUser", Integer.class);
        this.idSchule       = c.get("idSchule", Integer.class);
        this.school         = c.get("school", String.class);
        this.sprache        = c.get("sprache", String.class);
        this.expirationDate = c.getExpiration();
        this.roles          = new ArrayList<>();
        if (c.get("roles") instanceof List<?> l) l.forEach(r -> roles.add(String.valueOf(r)));
    }

    /** Signs a new token with the given claims. */
    public static LettoToken create(String username, Integer idUser, Integer idSchule, String school,
                                    List<String> roles, String sprache, Date expiration, String secret) {
        String jwt = Jwts.builder().subject(username)
                .claim("idUser", idUser).claim("idSchule", idSchule).claim("school", school)
                .claim("roles", roles).claim("sprache", sprache)
                .issuedAt(new Date()).expiration(expiration)
                .signWith(key(secret)).compact();
        return new LettoToken(jwt, secret);
    }

    public boolean isStudent() {
        return roles.contains("student");
    }

    /** The HMAC key is the SHA-256 hash of the secret, so secrets of any length give a 256-bit key. */
    private static SecretKey key(String secret) {
        try {
            return Keys.hmacShaKeyFor(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new TokenException("no key: " + e.getMessage());
        }
    }
}
