/*
 * Controls a pan-tilt-zoom resource by sending named control commands, preset moves and preset
 * definitions through CRClient, returning the client's result code from each call except the stop
 * commands.
 */
package client;

public class PTZ extends ClientRes
{

	private static final long	serialVersionUID	= 2957089506751170093L;

	/**
	 * factory method
	 * 
	 * @param puid
	 * @param resIdx
	 * @return
	 */
	public final static PTZ create(String puid, String resIdx)
	{
		// The anonymous subclass makes puid() return the field set below, so a PTZ built from just
		// a puid and index reports that puid to CRClient.
		PTZ ptz = new PTZ()
		{
			private static final long	serialVersionUID	= 139194458294325315L;

			@Override
			public String puid()
			{
				return this.puid;
			}
		};
		ptz.puid = puid;
		ptz.resIdx = resIdx;
		return ptz;
	}

	// options
	public static final String	PresetPos						= "PresetPos";
	public static final String	CTL_PTZ_MoveToPresetPos			= "CTL_PTZ_MoveToPresetPos";

	protected PTZ()
	{
		super();
		resType = "PTZ";
	}

	private int turn(String direction)
	{
		return CRClient.singleton().ptzTurn(this, direction);
	}

	public int turnLeft()
	{
		return turn("CTL_PTZ_StartTurnLeft");
	}

	public int turnRight()
	{
		return turn("CTL_PTZ_StartTurnRight");
	}

	public int turnUp()
	{
		return turn("CTL_PTZ_StartTurnUp");
	}

	public int turnDown()
	{
		return turn("CTL_PTZ_StartTurnDown");
	}

	public int zoomIn()
	{
		return turn("CTL_PTZ_ZoomInPicture");
	}
	
	public int zoomOut()
	{
		return turn("CTL_PTZ_ZoomOutPicture");
	}

	/**
	 * Both stop commands discard the client's result code.
	 */
	public void stopTurn()
	{
		turn("CTL_PTZ_StopTurn");
	}

	public void stopZoom()
	{
		turn("CTL_PTZ_StopPictureZoom");
	}

	public int move2Position(int nPos)
	{
		return CRClient.singleton().ptzMove(this, nPos);
	}

	/**
	 * Delegates to CRClient with a fixed false flag.
	 */
	public int setPresetPos(String posName, int pos)
	{
		return CRClient.singleton().setPresetPos(this, posName, pos, false);
	}
}
