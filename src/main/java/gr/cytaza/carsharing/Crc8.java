package gr.cytaza.carsharing;

/**
 * CRC-8/SMBUS: polynomial 0x07, initial value 0x00, no reflection, no final XOR. The car lock
 * checks bytes 3 to 16 of every frame with it (Carsharing.calculateCRC).
 */
public class Crc8 {
    private static final Crc8 INSTANCE = new Crc8();

    public static Crc8 getInstance() {
        return INSTANCE;
    }

    // Callers pass sign-extended bytes, so each value is masked to its low 8 bits first.
    public int compute(int[] data) {
        int crc = 0;
        for (int value : data) {
            crc ^= value & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x80) != 0) {
                    crc = ((crc << 1) ^ 0x07) & 0xFF;
                } else {
                    crc = (crc << 1) & 0xFF;
                }
            }
        }
        return crc;
    }
}
