package app.resources2;

public abstract class DrawableRes {
	
	/**
	 * In this first block the base ids step by one: viewIdA is 0x7f0800f3, viewIdB is 0x7f0800f4
	 * and viewIdC is 0x7f0800f5.
	 */
	public static int viewIdA = 0x7f0800f3, viewIdA0 = 0x7f08013d, viewIdSmallA = 0x7f0800b9, viewIdSmallA0 = 0x7f08011b, viewIdSmallA1 = 0x7f08015c;
	public static int viewIdB = 0x7f0800f4, viewIdB0 = 0x7f08013e, viewIdSmallB = 0x7f0800bc, viewIdSmallB0 = 0x7f08011c, viewIdSmallB1 = 0x7f08015d;
	public static int viewIdC = 0x7f0800f5, viewIdC0 = 0x7f08013f, viewIdSmallC = 0x7f0800c2, viewIdSmallC0 = 0x7f08011d, viewIdSmallC1 = 0x7f08015e;

	public static int viewIdD = 0x7f0800f6, viewIdD0 = 0x7f080140, viewIdSmallD = 0x7f0800c5, viewIdSmallD0 = 0x7f080121, viewIdSmallD1 = 0x7f08015f;
	public static int viewIdE = 0x7f0800f7, viewIdE0 = 0x7f080141, viewIdSmallE = 0x7f0800c6, viewIdSmallE0 = 0x7f080123, viewIdSmallE1 = 0x7f080160;
	public static int viewIdF = 0x7f0800f8, viewIdF0 = 0x7f080142, viewIdSmallF = 0x7f0800c7, viewIdSmallF0 = 0x7f080124, viewIdSmallF1 = 0x7f080161;
	public static int viewIdG = 0x7f0800f9, viewIdG0 = 0x7f080143, viewIdSmallG = 0x7f0800c8, viewIdSmallG0 = 0x7f080125, viewIdSmallG1 = 0x7f080162;
	
	public static int viewIdH = 0x7f0800fa, viewIdH0 = 0x7f080144, viewIdSmallH = 0x7f0800c9, viewIdSmallH0 = 0x7f080126, viewIdSmallH1 = 0x7f080163;
	/**
	 * viewIdSmallI1 is 0x7f080165, while viewIdSmallH1 is 0x7f080163, so the 1-suffixed ids also
	 * skip a value.
	 */
	public static int viewIdI = 0x7f0800fb, viewIdI0 = 0x7f080146, viewIdSmallI = 0x7f0800ca, viewIdSmallI0 = 0x7f080127, viewIdSmallI1 = 0x7f080165;
	/**
	 * The base ids jump here from viewIdI at 0x7f0800fb to viewIdJ at 0x7f0800fe. Letters from J
	 * onward have no Small 1-suffixed field.
	 */
	public static int viewIdJ = 0x7f0800fe, viewIdJ0 = 0x7f080147, viewIdSmallJ = 0x7f0800cb, viewIdSmallJ0 = 0x7f080128;
	public static int viewIdK = 0x7f0800ff, viewIdK0 = 0x7f080148, viewIdSmallK = 0x7f0800cc, viewIdSmallK0 = 0x7f080129;
	public static int viewIdL = 0x7f080100, viewIdL0 = 0x7f080149, viewIdSmallL = 0x7f0800cd, viewIdSmallL0 = 0x7f08012a;
	
	public static int viewIdM = 0x7f080103, viewIdM0 = 0x7f08014a, viewIdSmallM = 0x7f0800cf, viewIdSmallM0 = 0x7f08012b;
	public static int viewIdN = 0x7f080104, viewIdN0 = 0x7f08014b, viewIdSmallN = 0x7f0800d3, viewIdSmallN0 = 0x7f08012c;
	public static int viewIdO = 0x7f080106, viewIdO0 = 0x7f08014c, viewIdSmallO = 0x7f0800d4, viewIdSmallO0 = 0x7f08012e;
	public static int viewIdP = 0x7f080107, viewIdP0 = 0x7f08014d, viewIdSmallP = 0x7f0800e0, viewIdSmallP0 = 0x7f080130;
	
	public static int viewIdQ = 0x7f08010c, viewIdQ0 = 0x7f08014e, viewIdSmallQ = 0x7f0800e3, viewIdSmallQ0 = 0x7f080131;
	public static int viewIdR = 0x7f080111, viewIdR0 = 0x7f08014f, viewIdSmallR = 0x7f0800e4, viewIdSmallR0 = 0x7f080132;
	public static int viewIdS = 0x7f080112, viewIdS0 = 0x7f080151, viewIdSmallS = 0x7f0800e5, viewIdSmallS0 = 0x7f080133;
	public static int viewIdT = 0x7f080113, viewIdT0 = 0x7f080152, viewIdSmallT = 0x7f0800e6, viewIdSmallT0 = 0x7f080136;
	public static int viewIdU = 0x7f080115, viewIdU0 = 0x7f080156, viewIdSmallU = 0x7f0800e8, viewIdSmallU0 = 0x7f080137;
	
	public static int viewIdV = 0x7f080116, viewIdV0 = 0x7f080157, viewIdSmallV = 0x7f0800eb, viewIdSmallV0 = 0x7f080138;
	public static int viewIdW = 0x7f080117, viewIdW0 = 0x7f080158, viewIdSmallW = 0x7f0800ed, viewIdSmallW0 = 0x7f080139;
	public static int viewIdX = 0x7f080118, viewIdX0 = 0x7f080159, viewIdSmallX = 0x7f0800f0, viewIdSmallX0 = 0x7f08013a;
	public static int viewIdY = 0x7f080119, viewIdY0 = 0x7f08015a, viewIdSmallY = 0x7f0800f1, viewIdSmallY0 = 0x7f08013b;
	public static int viewIdZ = 0x7f08011a, viewIdZ0 = 0x7f08015b, viewIdSmallZ = 0x7f0800f2, viewIdSmallZ0 = 0x7f08013c;
	
}
