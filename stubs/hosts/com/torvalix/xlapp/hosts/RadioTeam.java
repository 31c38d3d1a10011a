/*
 * The team part of the radio stand-in: the radio's answers to the team frames the app writes,
 * from the team state it keeps (channel, member count, its own member number), and the other
 * members on the air, whom a test or the launcher lets speak. Frames are [0xAA, 0x01, cmd, ...]
 * as ComService writes them; answers are commands as ComService.dispatchData parses them.
 */
package com.torvalix.xlapp.hosts;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class RadioTeam {

    private static final Charset GBK = Charset.forName("GBK");
    /** Receipt: [?, code, result, delay]; a delay above 4 s becomes the app's queue period. */
    private static final int ACK = 0x7F;
    private static final int DELAY = 5;

    /** A member of the team on the air, as his radio sends his profile (commands 8 and 9). */
    private static final class Member {
        final String nick;
        final int sex;
        final int age;
        final int logo;
        final String mobile;

        Member(String nick, int sex, int age, int logo, String mobile) {
            this.nick = nick;
            this.sex = sex;
            this.age = age;
            this.logo = logo;
            this.mobile = mobile;
        }
    }

    private final RadioStandIn radio;
    private final Map<Integer, Member> members = new TreeMap<Integer, Member>();
    private final List<String> heard = new ArrayList<String>();
    private int channel;
    private int count;
    private int memberNo = -1;

    public RadioTeam(RadioStandIn radio) {
        this.radio = radio;
    }

    /**
     * Length of the team frame that starts with [0xAA, 0x01, cmd], or -1 when it is not a team
     * frame (or its length is not known yet). The radio uses it to tell where such a frame ends,
     * as its pieces carry no mark (a frame of 15 or 30 bytes ends with a full piece).
     */
    public static int length(byte[] f) {
        if (f.length < 3 || f[0] != (byte) 0xAA || f[1] != 1) {
            return -1;
        }
        switch (f[2] & 0xFF) {
            case 1:
                return 7;
            case 3:
                return 11;
            case 5:
                return 5;
            case 6:
            case 7:
            case 0x14:
            case 0x95:
                return 6;
            case 8:
            case 9:
                return 30;
            case 0x22:
                return 25;
            case 0x94:
                return 27;
            case 0x96:
            case 0x97:
                return f.length > 6 ? 8 + (f[6] & 0xFF) : -1;
            default:
                return -1;
        }
    }

    /** Whether bytes hold exactly one whole team frame. */
    public static boolean ends(byte[] bytes) {
        return length(bytes) == bytes.length;
    }

    /** Answers a team frame as the radio does; false when the frame is not a team frame. */
    public boolean answer(byte[] f) {
        if (length(f) < 0 || length(f) > f.length) {
            return false;
        }
        int cmd = f[2] & 0xFF;
        synchronized (this) {
            switch (cmd) {
                case 1: // create: [1, 0, 0, channel, count]; the creator is member 1
                    channel = f[5];
                    count = f[6];
                    memberNo = 1;
                    send(2, 0, memberNo, 1);
                    return true;
                case 3: // join: [3, memberNo, 0, net uid x4, channel, count]; the first free number
                    channel = f[9];
                    memberNo = 1;
                    while (members.containsKey(memberNo)) {
                        memberNo++;
                    }
                    send(4, 0, memberNo, 1);
                    return true;
                case 0x14: // the app configures the radio after a reconnect: [20, memberNo, channel, count]
                    memberNo = f[3];
                    channel = f[4];
                    count = f[5];
                    return true;
                case 5: // dissolve, told to the team and confirmed to the leader
                    leave();
                    send(5, 1, 127);
                    return true;
                case 0x22: // my position goes on the air; no receipt
                    return true;
                default:
                    break;
            }
            if (channel == 0) {
                // Not in a team: nothing goes on the air and no receipt comes back.
                return true;
            }
            send(ACK, 0, cmd, 1, DELAY);
            switch (cmd) {
                case 6: // [6, 1, 127, target]
                    members.remove((int) f[5]);
                    break;
                case 7: // I left the team
                    leave();
                    break;
                case 8: // my profile to all: every member replies with his (command 9)
                    for (Map.Entry<Integer, Member> m : members.entrySet()) {
                        send(9, profile(m.getKey(), memberNo, m.getValue()));
                    }
                    break;
                case 0x96:
                case 0x97:
                    heard.add(new String(f, 8, f[6] & 0xFF, GBK));
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    private void leave() {
        channel = 0;
        count = 0;
        memberNo = -1;
    }

    /** A member the radio hears on the team's channel (he answers profile broadcasts). */
    public synchronized RadioTeam member(int no, String nick) {
        members.put(no, new Member(nick, 1, 30, 2, String.format(Locale.ROOT, "1380000%04d", no)));
        return this;
    }

    /** A member joins: his radio tells his profile to the team (command 8). */
    public synchronized void memberJoins(int no, String nick) {
        member(no, nick);
        send(8, profile(no, 127, members.get(no)));
    }

    /** A member writes to the team chat (command 0x96: [3 id bytes, text]). */
    public synchronized void memberSays(int no, String text) {
        byte[] t = ("T#" + text).getBytes(GBK);
        byte[] body = new byte[3 + t.length];
        body[2] = (byte) no;
        System.arraycopy(t, 0, body, 3, t.length);
        send(0x96, body);
    }

    /** A member writes to me alone (command 0x97: [?, sender, target, length, text]). */
    public synchronized void memberWhispers(int no, String text) {
        byte[] t = ("T#" + text).getBytes(GBK);
        byte[] body = new byte[4 + t.length];
        body[1] = (byte) no;
        body[2] = (byte) memberNo;
        body[3] = (byte) t.length;
        System.arraycopy(t, 0, body, 4, t.length);
        send(0x97, body);
    }

    /** A member's position (command 0x22: [?, member, position]). */
    public synchronized void memberAt(int no, double lat, double lon) {
        byte[] p = position(lat, lon);
        byte[] body = new byte[2 + p.length];
        body[1] = (byte) no;
        System.arraycopy(p, 0, body, 2, p.length);
        send(0x22, body);
    }

    /**
     * The radio's own GPS fix (command 0x91: [?, position, satellites as 2 digits, altitude as 7
     * characters]); the app takes it as its own position.
     */
    public synchronized void fix(double lat, double lon, int satellites, double alt) {
        byte[] p = position(lat, lon);
        byte[] rest = String.format(Locale.ROOT, "%02d%07.1f", satellites, alt).getBytes(GBK);
        byte[] body = new byte[1 + p.length + rest.length];
        System.arraycopy(p, 0, body, 1, p.length);
        System.arraycopy(rest, 0, body, 1 + p.length, rest.length);
        send(0x91, body);
    }

    /** A member presses SOS (command 0x94: [?, member, ?, position]). */
    public synchronized void memberSos(int no, double lat, double lon) {
        byte[] p = position(lat, lon);
        byte[] body = new byte[3 + p.length];
        body[1] = (byte) no;
        System.arraycopy(p, 0, body, 3, p.length);
        send(0x94, body);
    }

    /** The chat texts the radio has put on the air ("T#..." or "L#lat,lng"), oldest first. */
    public synchronized List<String> heard() {
        return new ArrayList<String>(heard);
    }

    /** The member number the radio uses in the team, -1 when it is in none. */
    public synchronized int memberNo() {
        return memberNo;
    }

    /** The team's channel, 0 when the radio is in no team. */
    public synchronized int channel() {
        return channel;
    }

    /** The team's member count as the radio was configured with it. */
    public synchronized int count() {
        return count;
    }

    /** [?, sender, target, sex, age, nick x8, logo, mobile x14] */
    private static byte[] profile(int no, int target, Member m) {
        byte[] body = new byte[28];
        body[1] = (byte) no;
        body[2] = (byte) target;
        body[3] = (byte) m.sex;
        body[4] = (byte) m.age;
        byte[] nick = m.nick.getBytes(GBK);
        System.arraycopy(nick, 0, body, 5, Math.min(8, nick.length));
        body[13] = (byte) m.logo;
        byte[] mobile = m.mobile.getBytes(GBK);
        System.arraycopy(mobile, 0, body, 14, Math.min(14, mobile.length));
        return body;
    }

    /** 21 ASCII bytes "DDMM.MMMM DDDMM.MMMM " (degrees and minutes, as the GPS gives them). */
    private static byte[] position(double lat, double lon) {
        String s = String.format(Locale.ROOT, "%02d%07.4f %03d%07.4f ", (int) lat, (lat - (int) lat) * 60,
                (int) lon, (lon - (int) lon) * 60);
        return s.getBytes(GBK);
    }

    private void send(int cmd, int... body) {
        byte[] b = new byte[body.length];
        for (int i = 0; i < body.length; i++) {
            b[i] = (byte) body[i];
        }
        send(cmd, b);
    }

    private void send(int cmd, byte[] body) {
        // One command's notifications must not mix with another's.
        synchronized (radio) {
            radio.send(cmd, body);
        }
    }
}
