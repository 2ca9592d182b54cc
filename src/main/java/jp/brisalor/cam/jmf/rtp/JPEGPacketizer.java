/*
 * Swaps FMJ's JPEG packetizer for this subclass in the plug-in registry. process runs the parent,
 * then gives the output a copy of its byte array.
 */
package jp.brisalor.cam.jmf.rtp;

import javax.media.Buffer;
import javax.media.pim.PlugInManager;

import net.sf.fmj.media.codec.video.jpeg.Packetizer;

/**
 * 映像の JPEG/RTP パケタイザ（FMJ のもの）。FMJ のパケタイザはすべてのパケットに同じバッファを渡すため、送信待ちの
 * パケットが次のパケットで上書きされる。パケットごとにその内容のコピーを渡す。
 */
public class JPEGPacketizer extends Packetizer {

	/** FMJ のパケタイザを外し、代わりに登録する */
	public static void register() {
		JPEGPacketizer p = new JPEGPacketizer();
		PlugInManager.removePlugIn(Packetizer.class.getName(), PlugInManager.CODEC);
		PlugInManager.addPlugIn(JPEGPacketizer.class.getName(), p.getSupportedInputFormats(), p.getSupportedOutputFormats(null), PlugInManager.CODEC);
	}

	@Override
	public int process(Buffer input, Buffer output) {
		int ret = super.process(input, output);
		// Only byte[] data is copied. The return code passes through unchanged.
		if (output.getData() instanceof byte[]) {
			output.setData(((byte[]) output.getData()).clone());
		}
		return ret;
	}
}
