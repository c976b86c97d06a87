/**
 * Declares a 64-entry short table as an interface constant, so every class that refers to it
 * shares the same array; TableSizes takes its length, 64.
 */
interface CharTable
{
    short[] charTable = new short[]
    {
              0,    -1,    -1,    -1,     2,    90,     4,    -1,
             13,    -1,    -1,     9,    -1,    16,    -1,    -1,
             -1,    22,    -1,     3,    -1,    32,    40,    30,
             -1,    31,     4,    33,     4,    35,     4,    37,
             34,    39,    46,    47,    45,    -1,    46,    48,
             49,    -1,    53,    88,    48,    54,    55,    60,
             64,    63,    92,     9,    31,    70,    68,    70,
             69,    11,    82,    78,    -1,    62,    85,     0
    };
}
