/*
 * Turns raw key codes from a MIDP Canvas into fixed application key codes, tuned to the handset
 * family. The constructor first stores a short platform tag from detectPlatform. Each find method
 * then branches on that tag, sometimes reading key names from the canvas, to fix one key code in a
 * final field. translateKeyCode later compares incoming codes against those fields before falling
 * back to game actions, and most finders store 0 when no key is found.
 */
package com.welsano.mobile.map;

import javax.microedition.lcdui.Canvas;


public final class DeviceKeyMapper  {

	private final Canvas canvas;

	/**
	 * Never null, because every path through detectPlatform returns a string literal.
	 */
	private final String platform;

	/**
	 * These five codes are fixed once in the constructor. translateKeyCode tests them in the order
	 * left, right, clear, special, alt, so when two fields hold the same code the earlier test
	 * wins.
	 */
	private final int leftSoftKey;

	private final int rightSoftKey;

	private final int altSoftKey;

	private final int clearKey;

	private final int specialKey;

	public DeviceKeyMapper(final Canvas canvas) {
		this.canvas = canvas;
		// Must run before the find calls, which all branch on platform.
		platform = detectPlatform();
		leftSoftKey = findLeftSoftKey();
		rightSoftKey = findRightSoftKey();
		altSoftKey = findAltSoftKey();
		clearKey = findClearKey();
		specialKey = findSpecialKey();
	}

	/**
	 * Returns the tag of the first check that succeeds: a substring of the platform property, then
	 * Class.forName probes, then soft-key names, then more class probes. A thrown error only moves
	 * on to the next check, and when all fail the innermost catch returns the same tag as the
	 * first class probe.
	 */
	private String detectPlatform() {
		try {
			String system = System.getProperty("microedition.platform");
			// If the property is missing, indexOf on null throws and the empty catch falls through
			// to class probing.
			if (system.indexOf("Nokia") != -1) {
				return "nokia";
			}
			if (system.indexOf("SonyEricsson") != -1) {
				return "SE";
			}
		} catch (Throwable t) {
		}

		try {
			Class.forName("com.samsung.util.Vibration");
			return "samsung";
		} catch (Throwable t) {
			try {
				Class.forName("com.motorola.multimedia.Vibrator");
				return "motorola";
			} catch (Throwable e) {
				try {
					Class.forName("com.motorola.graphics.j3d.Effect3D");
					return "motorola";
				} catch (Throwable e1) {
					try {
						Class.forName("com.motorola.multimedia.Lighting");
						return "motorola";
					} catch (Throwable e2) {

						try {
							Class.forName("com.motorola.multimedia.FunLight");
							return "motorola";
						} catch (Throwable e3) {
							try {
								// The three key-name probes are chained through catch blocks: the
								// next code is tried only when getKeyName throws for the previous
								// one, so a readable name without SOFT skips straight to the class
								// probes below.
								if (canvas.getKeyName(-21).toUpperCase()
										.indexOf("SOFT") >= 0) {
									return "motorola";
								}
							} catch (Throwable k) {
								try {
									if (canvas.getKeyName(21).toUpperCase()
											.indexOf("SOFT") >= 0) {
										return "motorola";
									}
								} catch (Throwable h) {
									try {
										if (canvas.getKeyName(-20).toUpperCase()
												.indexOf("SOFT") >= 0) {
											return "motorola";
										}
									} catch (Throwable e4) {

									}
								}
							}

							try {
								Class.forName("com.siemens.mp.io.File");
								return "siemens";
							} catch (Throwable t1) {
								try {
									Class.forName("mmpp.media.MediaPlayer");
									return "LG";
								} catch (Throwable t2) {
									try {
										Class.forName("mmpp.phone.Phone");
										return "LG";
									} catch (Throwable t3) {
										try {
											Class.forName("mmpp.lang.MathFP");
											return "LG";
										} catch (Throwable t4) {
											try {
												Class
														.forName("mmpp.media.BackLight");
												return "LG";
											} catch (Throwable t6) {
												return "samsung";
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The outer catch covers every branch, so any error yields 0.
	 */
	private int findLeftSoftKey() {
		try {

			if (platform.equals("motorola")) {

				// A code the canvas rejects leaves its name empty, so it matches none of the tests
				// below.
				String q = "";
				try {
					q = canvas.getKeyName(-21).toUpperCase();
				} catch (IllegalArgumentException e) {
				}
				String r = "";
				try {
					r = canvas.getKeyName(0x0015).toUpperCase();
				} catch (IllegalArgumentException e) {
				}
				String s = "";
				try {
					s = canvas.getKeyName(-20).toUpperCase();
				} catch (IllegalArgumentException e) {
				}

				// A name with SOFT and 1 beats one with SOFT and LEFT, in candidate order -21,
				// 0x15, -20. For example, if -21 reads SOFT LEFT and -20 reads SOFT 1, the first
				// group returns -20 before the LEFT group runs.
				if (q.indexOf("SOFT") >= 0 && q.indexOf("1") >= 0) {
					return -21;
				}
				if (r.indexOf("SOFT") >= 0 && r.indexOf("1") >= 0) {
					return 0x0015;
				}
				if (s.indexOf("SOFT") >= 0 && s.indexOf("1") >= 0) {
					return -20;
				}

				if (q.indexOf("SOFT") >= 0 && q.indexOf("LEFT") >= 0) {
					return -21;
				}
				if (r.indexOf("SOFT") >= 0 && r.indexOf("LEFT") >= 0) {
					return 0x0015;
				}
				if (s.indexOf("SOFT") >= 0 && s.indexOf("LEFT") >= 0) {
					return -20;
				}

				return 0;
			}

			if (platform.equals("nokia")) {
				return -6;
			}

			if (platform.equals("samsung")) {
				return -6;
			}

			if (platform.equals("siemens")) {
				// Only code -1 is examined; its name must hold SOFT plus 1 or LEFT.
				String k = canvas.getKeyName(-1).toUpperCase();
				if (k.indexOf("SOFT") >= 0) {
					if (k.indexOf("1") >= 0) {
						return -1;
					}
					if (k.indexOf("LEFT") >= 0) {
						return -1;
					}
				}
				return 0;
			}

			if (platform.equals("SE")) {
				return -6;
			}
			if (platform.equals("LG")) {
				return -6;
			}
			if (platform.equals("NA")) {
				for (int i = -125; i <= 125; i++) {
					if (i == 0) {
						i++;
					}
					String u = canvas.getKeyName(i).toUpperCase();
					if (u.indexOf("SOFT") >= 0) {
						if (u.indexOf("1") >= 0) {
							return i;
						}
						if (u.indexOf("LEFT") >= 0) {
							return i;
						}
					}
				}
			}
		} catch (Throwable t) {
		}
		return 0;
	}

	/**
	 * In the first branch, names with SOFT and 2 are tried before SOFT and RIGHT, and 0 results
	 * when nothing matches or a call throws.
	 */
	private int findRightSoftKey() {
		try {

			if (platform.equals("motorola")) {

				String q = "";
				try {
					q = canvas.getKeyName(0x0015).toUpperCase();
				} catch (IllegalArgumentException e) {
				}
				String r = "";
				try {
					r = canvas.getKeyName(-22).toUpperCase();
				} catch (IllegalArgumentException e) {

				}
				String s = "";
				try {
					s = canvas.getKeyName(0x0016).toUpperCase();
				} catch (IllegalArgumentException e) {
				}

				if (r.indexOf("SOFT") >= 0 && r.indexOf("2") >= 0) {
					return -22;
				}
				if (q.indexOf("SOFT") >= 0 && q.indexOf("2") >= 0) {
					return -22;
				}
				if (s.indexOf("SOFT") >= 0 && s.indexOf("2") >= 0) {
					return 0x0016;
				}

				if (r.indexOf("SOFT") >= 0 && r.indexOf("RIGHT") >= 0) {
					return -21;
				}
				if (q.indexOf("SOFT") >= 0 && q.indexOf("RIGHT") >= 0) {
					return 0x0016;
				}
				if (s.indexOf("SOFT") >= 0 && s.indexOf("RIGHT") >= 0) {
					return -22;
				}

				return 0;

			}
			if (platform.equals("nokia")) {
				return -7;
			}
			if (platform.equals("samsung")) {
				return -7;
			}
			if (platform.equals("siemens")) {
				// Only code -4 is examined, accepting a SOFT name that also holds 4 or RIGHT.
				String k = canvas.getKeyName(-4).toUpperCase();
				if (k.indexOf("SOFT") >= 0) {
					if (k.indexOf("4") >= 0) {
						return -4;
					}
					if (k.indexOf("RIGHT") >= 0) {
						return -4;
					}
				}
				return 0;
			}
			if (platform.equals("SE")) {
				return -7;
			}
			if (platform.equals("NA")) {
				for (int i = -125; i <= 125; i++) {
					if (i == 0) {
						i++;
					}
					String u = canvas.getKeyName(i).toUpperCase();
					if (u.indexOf("SOFT") >= 0) {
						if (u.indexOf("2") >= 0) {
							return i;
						}
						if (u.indexOf("4") >= 0) {
							return i;
						}
						if (u.indexOf("RIGHT") >= 0) {
							return i;
						}

					}
				}
				return 0;
			}
			if (platform.equals("LG")) {
				return -7;
			}

		} catch (Throwable t) {
		}
		return 0;
	}

	/**
	 * Two tags confirm a fixed candidate only if its name holds SOFT, and the SE tag gets -10
	 * unchecked. Every other case, including an error, gives 0.
	 */
	private int findAltSoftKey() {
		try {
			if (platform.equals("motorola")) {
				String p = canvas.getKeyName(-23).toUpperCase();
				if (p.indexOf("SOFT") >= 0) {
					return -23;
				} else {
					return 0;
				}
			}
			if (platform.equals("nokia")) {
				String p = canvas.getKeyName(-5).toUpperCase();
				if (p.indexOf("SOFT") >= 0) {
					return -5;
				} else {
					return 0;
				}
			}
			if (platform.equals("samsung")) {
				return 0;
			}
			if (platform.equals("siemens")) {
				return 0;
			}
			if (platform.equals("SE")) {
				return -10;
			}
			return 0;
		} catch (Throwable t) {
			return 0;
		}
	}

	/**
	 * Unlike the other finders, an error here yields -8 rather than 0. Three tags can get -8, one
	 * of them only when the name contains CLEAR.
	 */
	private int findClearKey() {
		try {
			if (platform.equals("motorola")) {
				return 0;
			}
			if (platform.equals("nokia")) {
				String p = canvas.getKeyName(-8).toUpperCase();
				if (p.indexOf("CLEAR") >= 0) {
					return -8;
				} else {
					return -8;
				}
			}
			if (platform.equals("samsung")) {
				String p = canvas.getKeyName(-8).toUpperCase();
				if (p.indexOf("CLEAR") >= 0) {
					return -8;
				} else {
					return 0;
				}
			}
			if (platform.equals("siemens")) {
				return 0;
			}
			if (platform.equals("SE")) {
				String p = canvas.getKeyName(-8).toUpperCase();
				if (p.indexOf("CLEAR") >= 0) {
					return -8;
				}
				if (canvas.getKeyName(-8).toUpperCase().indexOf("C") >= 0) {
					return -8;
				} else {
					return -8;
				}
			}
			return 0;
		} catch (Throwable t) {
			return -8;
		}
	}

	/**
	 * Only the SE tag gets a special key, -11.
	 */
	private int findSpecialKey() {
		try {
			if (platform.equals("motorola")) {
				return 0;
			}
			if (platform.equals("nokia")) {
				return 0;
			}
			if (platform.equals("samsung")) {
				return 0;
			}
			if (platform.equals("siemens")) {
				return 0;
			}
			if (platform.equals("SE")) {
				return -11;
			}
			return 0;
		} catch (Throwable t) {
			return 0;
		}
	}

	/**
	 * Returns the tag chosen once in the constructor.
	 */
	public final String getPlatform() {
		return platform;
	}
	
	// Maps a raw device key code to the application's own key identifiers.
 public final int translateKeyCode(int keyCode) {
	    // Digit, '#' and '*' cases compare character codes, which equal the MIDP KEY_NUM,
	    // KEY_POUND and KEY_STAR constants, so '0' gives 200 through '9' giving 209.
	    switch (keyCode) {
        case '0': return 200;
        case '1': return 201;
        case '2': return 202;
        case '3': return 203;
        case '4': return 204;
        case '5': return 205;
        case '6': return 206;
        case '7': return 207;
        case '8': return 208;
        case '9': return 209;
        case '#':  return 211;
        case '*': return 212;
        default:
            // Device-specific keys are checked before game actions, so a code that also has a game
            // action still reports its soft-key value. For example, on a tag whose left soft key
            // is -6, keyCode -6 returns -201.
            if(keyCode == this.leftSoftKey) {
                return -201;
            }else if(keyCode == this.rightSoftKey) {
                return -202;
            }else if(keyCode==this.clearKey){
                return -204;
            }else if(keyCode == this.specialKey){
                return -205;
            }else if(keyCode == this.altSoftKey) {
                return -203;
            }else if(keyCode == -50){
				return -207;
			}
            int gameAction;
            try {
	            // getGameAction throws IllegalArgumentException for a code the device does not
	            // know, which maps to the same 254 as an unmatched action.
	            gameAction = canvas.getGameAction(keyCode);
	            if (gameAction == Canvas.UP) {
	                return 221;
	            }
            } catch (IllegalArgumentException ex) {
            	return 254;
            }
            if (gameAction == Canvas.RIGHT) {
                return 224;
            }
           
            if (gameAction == Canvas.DOWN) {
                return 222;
            }
           
            if (gameAction == Canvas.LEFT) {
                return 223;
            }
            
            if(gameAction == Canvas.FIRE){
                return 225;            
            }
            // 254 is the catch-all for codes with no mapping.
            return 254;
	    }
	}
}
