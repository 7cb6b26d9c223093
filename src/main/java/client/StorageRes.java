package client;

import java.util.ArrayList;
import java.util.List;

// the StorageRes not work alone, it must work with StreamFetcher to get stream from cache

public class StorageRes extends ClientRes
{
	/**
	 * StorageRes does not work alone; StreamFetcher drives it through statuses 0, 1, 8 and 3.
	 */
	public static final int	DEFALT_AUDIO_FRAMES_SIZE	= 50;
	public static final int	DECODE_LIST_CAPACITY		= 100;

	private ArrayList<StoredFileInfo> files = new ArrayList<StoredFileInfo>();

	// as dst file info in download and updload mode
	StoredFileInfo fileInfo;

	public StoredFileInfo getVodFileInfo()
	{
		return fileInfo;
	}

	public int queryStorageFilesByCondition(ClientRes res,
			List<String> streamTypes,
			long bgnTime, long endTime, int offset, int count)
	{
		return CRClient
				.singleton()
				.queryStorageFilesByCondition(res, this, streamTypes,
						bgnTime, endTime, offset, count);
	}

	public int requestOneToken()
	{
		// Recorded before the request, so a failed attempt still counts toward the reconnect
		// timing.
		lastConnectTime = System.currentTimeMillis();
		CRClient client = CRClient.singleton();
		// Success moves status from 0 to 1, which ReplayStreamFetcher then handles by calling
		// voidFile.
		int nRet = client.getToken(this, 1);
		if(nRet == ERROR_SUCCESS)
		{
			status = 1;
		}
		return nRet;
	}

	public int voidFile()
	{
		ArrayList<String> params = new ArrayList<String>();
		CRClient client = CRClient.singleton();
		// Requires fileInfo to have been set through setDstFile first. The results come back in
		// params as the length, video flag and audio flag, and fields with no value are left as
		// they were.
		int nRet = client.vodFile(this, fileInfo, addr, port, token, 0, 1, fileInfo.offset, params);
		if(nRet == ERROR_SUCCESS)
		{
			int len = params.size();
			if(len > 0) fileInfo.fileLen = params.get(0);
			if(len > 1) fileInfo.videoFlg = params.get(1);
			if(len > 2) fileInfo.audioFlg = params.get(2);
			status = 8;// after StreamFetcher
						// successfully proccess
						// the token
		}
		return nRet;
	}

	enum WrapperType
	{
		Upload, Download
	}

	/*
	 * uploads fileInfo unless type is Download; on success the status is
	 * set to 7
	 */
	public int updownLoadFile(WrapperType type)
	{
		int nRet = ERROR_SUCCESS;
		CRClient client = CRClient.singleton();
		// Download skips the transfer here but still sets status 7. The data is then pulled
		// through requestDownLoadFile.
		if( type != WrapperType.Download )
		{
			nRet = client.uploadFile(this, fileInfo, addr, port, token);
		}
		if(nRet == ERROR_SUCCESS)
		{
			status = 7;
		}
		return nRet;
	}

	public void setDstFile(StoredFileInfo file)
	{
		fileInfo = file;
	}
	
	public void insertStoredFile(StoredFileInfo file)
	{
		files.add(file);
	}
	public ArrayList<StoredFileInfo> getStoredFiles()
	{
		// Returns the live list, so callers that change it change this object's state.
		return files;
	}
	public void cleanStorageFiles()
	{
		files.clear();
	}

	/**
	 * 下载文件，请先调用updownLoadFile之后再调用此函数
	 * @param file
	 * @param offset
	 * @param length
	 * @return 0 成功，其他失败
	 */
	public int requestDownLoadFile(StoredFileInfo file,int offset,int length)
	{
		return CRClient.singleton().downLoadFile(this, file, addr, port, token,offset,length);
	}
	
	public int requestUpLoadFile(StoredFileInfo file)
	{
		return CRClient.singleton().uploadFile(this, file, addr, port, token);
	}
	
	public boolean isDCEmpty()
	{
		return dc.isSendListEmpty();
	}
}
